package com.zalviren.cover.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Used to capture a usage of the {@link com.zalviren.cover.logging.LoggerFactory#DIFFBLUE_LOGGER}
 * to detect if warnings or errors have been made and if they have been made after this point has
 * been registered.
 */
public class LoggingEventUsage implements AutoCloseable {
  private static final Logger logger =
      (Logger) LoggerFactory.getLogger(LoggerFactory.DIFFBLUE_LOGGER);
  private final Set<ch.qos.logback.classic.Level> levelsUsed =
      Collections.synchronizedSet(new LinkedHashSet<>());
  /**
   * Records each distinct level seen. Events from child loggers of com.zalviren arrive here
   * through additivity.
   */
  private final Appender<ILoggingEvent> appender =
      new UnsynchronizedAppenderBase<>() {
        @Override
        protected void append(ILoggingEvent eventObject) {
          levelsUsed.add(eventObject.getLevel());
        }
      };

  public LoggingEventUsage() {
    logger.addAppender(appender);
    // logback drops events sent to an appender that has not been started.
    appender.start();
  }

  @Override
  public void close() {
    // Stops recording; levels collected so far stay queryable.
    logger.detachAppender(appender);
  }

  /** @return {@code true} if the ERROR level has been used. */
  public boolean isErrorLevelUsed() {
    return isLevelUsed(ch.qos.logback.classic.Level.ERROR);
  }

  /** @return {@code true} if the WARN level has been used. */
  public boolean isWarnLevelUsed() {
    return isLevelUsed(ch.qos.logback.classic.Level.WARN);
  }

  /**
   * Exact match only: a recorded ERROR does not make WARN count as used.
   */
  public boolean isLevelUsed(ch.qos.logback.classic.Level level) {
    return levelsUsed.contains(level);
  }
}
