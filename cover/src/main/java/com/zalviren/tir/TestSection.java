package com.zalviren.tir;

/** The part of a test a step belongs to: arrange the inputs, act on the target, assert. */
public enum TestSection {
  ARRANGE,
  ACT,
  ASSERT;

  public boolean isArrange() {
    return this == ARRANGE;
  }

  public boolean isAct() {
    return this == ACT;
  }
}
