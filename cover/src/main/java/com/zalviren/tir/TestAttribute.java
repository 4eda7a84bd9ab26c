package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;

import java.util.Optional;

/**
 * The kind of an annotation a generated test carries. The annotation class is fixed for some
 * kinds; for the others the test framework chooses it.
 */
public interface TestAttribute {

  /** The test is disabled, to be completed by hand. */
  TestAttribute DISABLED = AnnotationKind.DISABLED;
  /** The test runs with the Spring test runner or extension. */
  TestAttribute RUN_WITH_SPRINGRUNNER = AnnotationKind.RUN_WITH_SPRINGRUNNER;
  /** The test expects the exception given as parameter. */
  TestAttribute TEST_WITH_EXPECTED_EXCEPTION = AnnotationKind.TEST_WITH_EXPECTED_EXCEPTION;

  /** The annotation class, if it does not depend on the test framework. */
  Optional<ClassName> getClassName();
}
