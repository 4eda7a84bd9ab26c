/*
 * Marker type for listeners given to ILauncher; ISummaryGeneratingListener extends it.
 */
package com.zalviren.fuzztest.shared.proxy.junit5;

public interface ITestExecutionListener {}
