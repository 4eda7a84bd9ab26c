/*
 * Exposes the throwable behind one failure listed in an execution summary.
 */
package com.zalviren.fuzztest.shared.proxy.junit5;

public interface ITestExecutionSummaryFailure {
  Throwable getException();
}
