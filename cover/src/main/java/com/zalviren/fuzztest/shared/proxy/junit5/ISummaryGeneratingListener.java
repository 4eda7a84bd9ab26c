/*
 * Execution listener that also exposes the summary it has gathered.
 */
package com.zalviren.fuzztest.shared.proxy.junit5;

public interface ISummaryGeneratingListener extends ITestExecutionListener {
  ITestExecutionSummary getSummary();
}
