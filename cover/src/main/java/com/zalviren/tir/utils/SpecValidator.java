package com.zalviren.tir.utils;

import com.zalviren.tir.TirException;
import com.zalviren.tir.TirSpec;

/** Checks a test before it is converted to source. */
public class SpecValidator {

  /** Fails with a {@link TirException} if the test is not well-formed. */
  public void check(final TirSpec spec) {
    spec.validate();
  }
}
