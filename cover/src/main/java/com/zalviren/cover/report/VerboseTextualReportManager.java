/*
 * Passes every logging call to the subclass's logAt at INFO level, and the calls differ only in
 * visibility: logLine always shows its message, logWarning writes to the log file only, and the
 * "To" variants use the visibility the caller gives.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.messages.MessageVisibility;
import com.zalviren.cover.logging.LogLevel;

/**
 * This report manager implementation will log anything passed to it.
 */
public abstract class VerboseTextualReportManager implements TextualReportManager {
  @Override
  public final void logLine(String message) {
    logAt(LogLevel.INFO, message, MessageVisibility.SHOW_ALWAYS);
  }

  @Override
  public final void logLineTo(String message, MessageVisibility flag) {
    logAt(LogLevel.INFO, message, flag);
  }

  @Override
  public final void logWarning(String message) {
    logAt(LogLevel.INFO, message, MessageVisibility.SHOW_LOGFILE_ONLY);
  }

  @Override
  public final void logWarningTo(String message, MessageVisibility flag) {
    logAt(LogLevel.INFO, message, flag);
  }

  protected abstract void logAt(LogLevel level, String message, MessageVisibility flag);
}
