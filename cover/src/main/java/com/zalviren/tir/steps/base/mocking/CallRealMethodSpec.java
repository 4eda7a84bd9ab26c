package com.zalviren.tir.steps.base.mocking;

/** The stubbed method calls the real method. */
public class CallRealMethodSpec extends ActionSpec {

  @Override
  public String toString() {
    return "calls the real method";
  }
}
