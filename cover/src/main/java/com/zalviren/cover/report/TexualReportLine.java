package com.zalviren.cover.report;

import com.zalviren.cover.commons.messages.MessageVisibility;

/** A line of the textual report with where it is shown: always, when verbose, or in the log only. */
public final class TexualReportLine {
  private final String line;
  private final MessageVisibility loggingDestination;

  public TexualReportLine(String line, MessageVisibility loggingDestination) {
    this.line = line;
    this.loggingDestination = loggingDestination;
  }

  public String getLine() {
    return line;
  }

  public MessageVisibility getLoggingDestination() {
    return loggingDestination;
  }
}
