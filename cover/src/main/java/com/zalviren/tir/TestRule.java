package com.zalviren.tir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A rule the test class declares: the package it comes from and the annotations it needs. */
public final class TestRule {

  private final String packageName;
  private final List<TestAnnotation> annotations;

  public TestRule(final String packageName, final List<? extends TestAnnotation> annotations) {
    this.packageName = packageName;
    this.annotations = Collections.unmodifiableList(new ArrayList<>(annotations));
  }

  public String getPackageName() {
    return packageName;
  }

  public List<TestAnnotation> getAnnotations() {
    return annotations;
  }
}
