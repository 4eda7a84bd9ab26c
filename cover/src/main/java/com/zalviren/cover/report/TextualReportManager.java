package com.zalviren.cover.report;

import com.zalviren.cover.commons.messages.MessageVisibility;

/**
 * Destination for report lines. The ...To variants take a MessageVisibility with each line.
 */
public interface TextualReportManager {

  public void logLine(String line);

  public void logLineTo(String line, MessageVisibility defaultVerbosity);

  public void logWarning(String line);

  public void logWarningTo(String line, MessageVisibility reportVerbosity);
}
