package com.zalviren.tir.steps.base.mocking;

/** The stubbed method does nothing. */
public class DoNothingSpec extends ActionSpec {

  @Override
  public String toString() {
    return "does nothing";
  }
}
