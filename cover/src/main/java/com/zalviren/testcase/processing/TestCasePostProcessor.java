package com.zalviren.testcase.processing;

import com.zalviren.tir.TestCase;

/**
 * Finishes a test case that a writer built out of values made elsewhere: its steps are put in
 * normal form, each after the steps it uses.
 */
public final class TestCasePostProcessor {

  private static final TestCasePostProcessor INSTANCE = new TestCasePostProcessor();

  private TestCasePostProcessor() {
  }

  public static TestCasePostProcessor instance() {
    return INSTANCE;
  }

  /** The test case, its steps in normal form. */
  public TestCase process(final TestCase testCase) {
    return testCase.normalize();
  }
}
