package com.zalviren.fuzztest.shared.proxy.testng;

/**
 * This interface covers the factory methods used to create a TestNG runner and a test listener.
 */
public interface TestNGFactories {
  ITestNG makeTestNG();
  /**
   * Returns the listener type that ITestNG.addListener accepts.
   */
  ITestListener makeTextListener();

  /** Whether TestNG skips the whole class (a class-level @Test with enabled = false). */
  boolean isDisabled(Class<?> testClass);
}
