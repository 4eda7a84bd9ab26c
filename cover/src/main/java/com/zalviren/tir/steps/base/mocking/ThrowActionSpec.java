package com.zalviren.tir.steps.base.mocking;

import com.zalviren.tir.steps.model.Step;

/** The stubbed method throws the value of a step. */
public class ThrowActionSpec extends ActionSpec {

  /** The step whose value the method throws. */
  public final Step exception;

  public ThrowActionSpec(final Step exception) {
    this.exception = exception;
  }

  @Override
  public String toString() {
    return "throws " + exception.getReference();
  }
}
