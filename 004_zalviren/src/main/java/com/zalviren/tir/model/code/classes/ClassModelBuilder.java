package com.zalviren.tir.model.code.classes;

import com.zalviren.tir.model.subject.types.TestSubject;

import java.util.Objects;

/** A test class being built: its name and the package it is written in. */
public class ClassModelBuilder implements TestSubject {

  private final String testName;
  private final String packageName;

  public ClassModelBuilder(final String testName, final String packageName) {
    this.testName = Objects.requireNonNull(testName, "testName");
    this.packageName = Objects.requireNonNull(packageName, "packageName");
  }

  /** The simple name of the test class. */
  public String getTestName() {
    return testName;
  }

  @Override
  public String getName() {
    return testName;
  }

  @Override
  public String getProfile() {
    return packageName;
  }

  @Override
  public String toString() {
    return packageName.isEmpty() ? testName : packageName + "." + testName;
  }
}
