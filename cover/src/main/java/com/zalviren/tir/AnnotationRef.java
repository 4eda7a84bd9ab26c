package com.zalviren.tir;

/** Annotations that the source writer refers to by role. */
public final class AnnotationRef {

  private AnnotationRef() {
  }

  /** The annotation that has a Spring test run with the Spring test runner, so mock beans are injected. */
  public static AnnotationSpec defaultAnnotation() {
    return new AnnotationSpec(TestAttribute.RUN_WITH_SPRINGRUNNER);
  }
}
