package com.zalviren.assertion.generator.core;

import com.zalviren.index.MethodIndex;
import com.zalviren.tir.TestCase;

/** The test that assertions are written for, with the index that names its observers. */
public final class AssertionContext {

  private final TestCase test;
  private final MethodIndex index;

  private AssertionContext(final TestCase test, final MethodIndex index) {
    this.test = test;
    this.index = index;
  }

  public static AssertionContext create(final TestCase test, final MethodIndex index) {
    return new AssertionContext(test, index);
  }

  TestCase getTest() {
    return test;
  }

  MethodIndex getIndex() {
    return index;
  }
}
