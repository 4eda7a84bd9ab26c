package com.zalviren.fuzztest.shared.proxy.junit5;

/**
 * A listener called around the test method's execution.
 */
public interface ITestMethodListener extends ITestExecutionListener {

  /**
   * Called before the test method is executed.
   */
  void beforeTest();

  /**
   * Called after the test method is executed.
   */
  void afterTest();
}
