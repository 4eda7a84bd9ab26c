package com.zalviren.fuzztest.shared.proxy.testng;

import java.util.List;

/**
 * This interface covers the call to a TestNG test listener.
 */
public interface ITestListener {
  /**
   * Failures are reported as throwables, not as test names or result objects.
   */
  List<Throwable> getFailedTests();
}
