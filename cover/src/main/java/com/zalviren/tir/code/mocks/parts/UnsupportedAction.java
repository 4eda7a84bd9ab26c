package com.zalviren.tir.code.mocks.parts;

import com.zalviren.tir.steps.base.mocking.ActionSpec;

/** A recorded behaviour of a stubbed method that the test cannot reproduce. */
public class UnsupportedAction extends ActionSpec {

  @Override
  public String toString() {
    return "unsupported";
  }
}
