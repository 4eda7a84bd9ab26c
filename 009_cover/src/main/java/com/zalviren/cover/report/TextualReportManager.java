package com.zalviren.cover.report;

import com.zalviren.cover.commons.reporting.ReportFlag;

/**
 * Destination for report lines. The ...To variants take a ReportFlag with each line.
 */
public interface TextualReportManager {

  public void logLine(String line);

  public void logLineTo(String line, ReportFlag defaultVerbosity);

  public void logWarning(String line);

  public void logWarningTo(String line, ReportFlag reportVerbosity);
}
