package com.zalviren.fuzztest.shared.proxy.junit4;

import java.io.PrintStream;

/**
 * Factories for the JUnit 4 objects that the runners use, linked in the user's class loader and
 * returned as wrapper types.
 */
public interface JUnit4Factories {

  /** Factory for org.junit.runner.JUnitCore. */
  IJUnitCore makeJUnitCore();

  /** Request for every test of the class. */
  IRequest requestClass(Class<?> testClass);

  /** Request for the test methods of the class with this name. */
  IRequest requestMethod(Class<?> testClass, String methodName);

  /** Listener that writes the run's progress as text to the stream. */
  IRunListener makeTextListener(PrintStream stream);

  /** Whether JUnit 4 skips the whole class (@Ignore). */
  boolean isDisabled(Class<?> testClass);
}
