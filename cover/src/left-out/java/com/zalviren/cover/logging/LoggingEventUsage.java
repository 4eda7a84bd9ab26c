package com.zalviren.cover.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class records which levels a Logger has been used for. Wrap code for which you want to
 * track Logger usage in a try block with a new instance.
 */
public class LoggingEventUsage implements AutoCloseable {
  /**
   * The cast requires logback to be the slf4j binding.
   */
  private static final Logger logger =
      (Logger) Loggers.getLogger("com.zalviren");

  /**
   * Each level appears once, in the order it was first logged.
   */
  private final Set<Level> levels = new LinkedHashSet<>();
  private final Appender<ILoggingEvent> appender = new UnsynchronizedAppenderBase<ILoggingEvent>() {
    @Override
    protected final void append(final ILoggingEvent event) {
      synchronized (levels) {
        levels.add(event.getLevel());
      }
    }
  };

  /**
   * Returns a copy of the levels recorded so far, in the order they were first logged.
   */
  public Set<Level> getLevels() {
    synchronized (levels) {
      return new LinkedHashSet<>(levels);
    }
  }

  public LoggingEventUsage() {
    logger.addAppender(appender);
    // Logback skips appenders that are not started, so events would go unrecorded without this.
    appender.start();
  }

  @Override
  public void close() {
    // The appender is detached but not stopped, and the recorded levels stay readable after close.
    logger.detachAppender(appender);
  }

}
