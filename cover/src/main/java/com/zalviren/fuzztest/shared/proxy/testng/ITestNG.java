package com.zalviren.fuzztest.shared.proxy.testng;

/**
 * This interface covers the usage of a TestNG runner.
 */
public interface ITestNG {
  void setClass(Class testClass);
  void setMethod(Class testClass, String name);
  /**
   * Listeners are proxy types too, so callers never handle TestNG classes directly.
   */
  void addListener(ITestListener diffblueListener);
  boolean hasFailure();
  void run();
}
