package com.zalviren.cover.runner;

/**
 * Picks the runner for a test framework. None runs the method by plain reflection.
 */
public enum RunnerType {
  None() {
    @Override
    public final TestRunner getRunner(ClassLoader classLoader) {
      return new DefaultRunner(classLoader);
    }
  },
  JUnit4() {
    @Override
    public final TestRunner getRunner(ClassLoader classLoader) {
      return new JUnit4Runner(classLoader);
    }
  },
  JUnit5() {
    @Override
    public final TestRunner getRunner(ClassLoader classLoader) {
      return new JUnit5Runner(classLoader);
    }
  };

  /**
   * Each call builds a new runner bound to the given class loader.
   */
  public abstract TestRunner getRunner(ClassLoader classLoader);
}
