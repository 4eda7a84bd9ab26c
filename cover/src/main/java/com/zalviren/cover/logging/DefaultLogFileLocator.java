/*
 * Reports the absolute paths of the user and support log files by asking two logback file
 * appenders for their file names. The create method looks up appenders by name on the com.zalviren
 * logger, and subclasses can pass in other appenders.
 */
package com.zalviren.cover.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Locates active log files when using logback.
 */
public class DefaultLogFileLocator extends LogFileLocator {
  protected final FileAppender<ILoggingEvent> userLogAppender;
  protected final FileAppender<ILoggingEvent> supportLogAppender;

  @SuppressWarnings("unchecked")
  public static DefaultLogFileLocator create() {
    // Both named appenders must be attached to this logger for the path getters to work.
    Logger logbackLogger = (Logger) Loggers.getLogger("com.zalviren");
    return new DefaultLogFileLocator(
        (FileAppender<ILoggingEvent>) logbackLogger.getAppender("user-log-appender"),
        (FileAppender<ILoggingEvent>) logbackLogger.getAppender("support-log-appender"));
  }

  protected DefaultLogFileLocator(FileAppender<ILoggingEvent> userLogAppender,
      FileAppender<ILoggingEvent> supportLogAppender) {
    this.userLogAppender = userLogAppender;
    this.supportLogAppender = supportLogAppender;
  }

  /** {@inheritDoc} */
  @Override
  public final Path getUserLogFile() {
    // A relative file name is resolved against the current working directory.
    return Paths.get(userLogAppender.getFile()).toAbsolutePath();
  }

  /** {@inheritDoc} */
  @Override
  public final Path getSupportLogFile() {
    return Paths.get(supportLogAppender.getFile()).toAbsolutePath();
  }
}
