package com.zalviren.analysis.capture.values;

import org.slf4j.Logger;

/** Logging of the value translation. */
public final class LogSupport {
  private LogSupport() {}

  /** Logs the message, its {@code {}} placeholders filled with the arguments, at debug level. */
  public static void log(final Logger logger, final String format, final Object[] arguments) {
    logger.debug(format, arguments);
  }
}
