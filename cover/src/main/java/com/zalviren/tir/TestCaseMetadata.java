package com.zalviren.tir;

/** The metadata of a test written in the environment of another. */
public class TestCaseMetadata extends TestMetadata {

  protected TestCaseMetadata(final TestEnvironment environment) {
    super(environment.getEnvironment());
  }

  public static TestCaseMetadata create(final TestEnvironment environment) {
    return new TestCaseMetadata(environment);
  }
}
