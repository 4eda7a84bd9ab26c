package com.zalviren.tir.code.mocks.parts;

import com.zalviren.tir.steps.base.mocking.ThrowActionSpec;
import com.zalviren.tir.steps.model.Step;

/** The stubbed method throws the value of a step. */
public class ThrowAction extends ThrowActionSpec {

  public ThrowAction(final Step exception) {
    super(exception);
  }
}
