package com.zalviren.tir;

import com.zalviren.cover.message.BaseMessage;

import javax.annotation.Nullable;

/** A test case with the failure (if any) it was generated with. */
public final class TestCaseContext {

  public final TestCase testCase;
  @Nullable public final BaseMessage failure;

  public TestCaseContext(final TestCase testCase, @Nullable final BaseMessage failure) {
    this.testCase = testCase;
    this.failure = failure;
  }

  /** The test case as a method of the test model. */
  public TirMethod getSource() {
    return testCase;
  }
}
