package com.zalviren.tir;

/** A test of a test plan, with the context it is written in. */
public final class PlannedTest {

  public final TestCase testCase;
  public final TestContext context;

  /** The test, in a context with the rating the given context has. */
  public PlannedTest(final TestCase testCase, final TestContext context) {
    this.testCase = testCase;
    this.context = new TestContext(testCase, context.rating);
  }

  public TestCase getTestCase() {
    return testCase;
  }

  /** The entry for a copy of the test, in the same context. */
  public PlannedTest duplicate() {
    return new PlannedTest(testCase.copy(), context);
  }
}
