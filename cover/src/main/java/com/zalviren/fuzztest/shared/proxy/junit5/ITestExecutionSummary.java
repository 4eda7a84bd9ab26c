/*
 * Reports counts of tests found, total failures and tests failed, along with the list of failures.
 */
package com.zalviren.fuzztest.shared.proxy.junit5;

import java.util.List;

public interface ITestExecutionSummary {
  long getTestsFoundCount();

  long getTotalFailureCount();

  long getTestsFailedCount();

  List<ITestExecutionSummaryFailure> getFailures();
}
