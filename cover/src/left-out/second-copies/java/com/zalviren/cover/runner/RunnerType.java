/*
 * Maps each supported test framework to a runner type, and each runner type to a new TestRunner
 * for a given class loader.
 */
package com.zalviren.cover.runner;

import com.zalviren.cover.commons.framework.TestFramework;

/**
 * The different test runners we support.
 */
public enum RunnerType {
  /**
   * Without a framework, tests run by plain reflection.
   */
  None {
    @Override
    public final TestRunner getRunner(ClassLoader classLoader) {
      return new ReflectionRunner(classLoader);
    }
  },
  JUnit4 {
    @Override
    public final TestRunner getRunner(ClassLoader classLoader) {
      return new JUnit4Runner(classLoader);
    }
  },
  JUnit5 {
    @Override
    public final TestRunner getRunner(ClassLoader classLoader) {
      return new JUnit5Runner(classLoader);
    }
  },
  TestNG {
    @Override
    public final TestRunner getRunner(ClassLoader classLoader) {
      return new TestNGRunner(classLoader);
    }
  };

  public abstract TestRunner getRunner(ClassLoader classLoader);

  /**
   * Test framework to the appropriate runner.
   */
  public static RunnerType of(TestFramework framework) {
    // Both JUnit 4 variants share one runner. Any framework not listed here falls back to None,
    // the reflection runner.
    switch (framework) {
      case JUnit4point13:
      case JUnit4point11to12:
        return JUnit4;
      case JUnitJupiter5:
        return JUnit5;
      case TestNG:
        return TestNG;
      default:
        return None;
    }
  }
}
