package com.zalviren.analysis.testability;

/** The testability of one method, as the {@link TestabilityClassifier} decides it. */
public final class TestabilityResult {

  /** Why the method is, or is not, to be tested. */
  public final TestabilityReason message;

  public TestabilityResult(TestabilityReason message) {
    this.message = message;
  }
}
