package com.zalviren.tir.steps.base.mocking;

import com.zalviren.tir.steps.model.Step;

/** The stubbed method returns the value of a step. */
public class ReturnActionSpec extends ActionSpec {

  /** The step whose value the method returns. */
  public final Step value;

  public ReturnActionSpec(final Step value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return "returns " + value.getReference();
  }
}
