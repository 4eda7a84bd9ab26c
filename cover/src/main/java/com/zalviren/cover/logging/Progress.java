package com.zalviren.cover.logging;

import org.slf4j.Logger;

/**
 * Reports the step that a long task has reached, in the log.
 */
public final class Progress {
  private static final Logger LOGGER = LoggerFactory.getLogger(Progress.class);

  private Progress() {}

  /** Logs the step the current task has reached. */
  public static void report(final String step) {
    LOGGER.debug(step);
  }
}
