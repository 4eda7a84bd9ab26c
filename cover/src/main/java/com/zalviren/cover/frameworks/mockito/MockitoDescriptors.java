package com.zalviren.cover.frameworks.mockito;

import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.commons.mocking.MockitoVersion;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir2jdt.testframework.TestFramework;

/** The Mockito classes that a test class with mock fields names. */
public final class MockitoDescriptors {

  /** Marks the field that Mockito creates with the mocks injected. */
  public static final ClassName subjectAnnotation = new ClassName("org.mockito", "InjectMocks");
  public static final ClassName mockAnnotation = new ClassName("org.mockito", "Mock");

  private MockitoDescriptors() {}

  /**
   * The class that initialises the mock fields: the Jupiter extension, or the JUnit 4 runner, which
   * Mockito 1 keeps in another package.
   */
  public static ClassName runnerFor(final MockitoVersion version, final TestFramework framework) {
    if (framework.getFramework() == TestFrameworkSetting.JUnitJupiter5) {
      return new ClassName("org.mockito.junit.jupiter", "MockitoExtension");
    }
    return version.compareTo(MockitoVersion.MOCKITO_2_1_0) < 0
        ? new ClassName("org.mockito.runners", "MockitoJUnitRunner")
        : new ClassName("org.mockito.junit", "MockitoJUnitRunner");
  }
}
