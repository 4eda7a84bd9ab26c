package com.zalviren.tir.model.code.classes;

import com.zalviren.tir.model.subject.types.TypedTestSubject;
import com.zalviren.tir.types.JavaType;

import java.util.Objects;

/** A test class being built: its name, the package it is written in and the type it tests. */
public class ClassModelBuilder implements TypedTestSubject {

  private final String testName;
  private final String packageName;
  private final JavaType targetType;

  public ClassModelBuilder(final String testName, final String packageName,
      final JavaType targetType) {
    this.testName = Objects.requireNonNull(testName, "testName");
    this.packageName = Objects.requireNonNull(packageName, "packageName");
    this.targetType = Objects.requireNonNull(targetType, "targetType");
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
  public String getPackageName() {
    return packageName;
  }

  @Override
  public JavaType getTargetType() {
    return targetType;
  }

  @Override
  public String toString() {
    return packageName.isEmpty() ? testName : packageName + "." + testName;
  }
}
