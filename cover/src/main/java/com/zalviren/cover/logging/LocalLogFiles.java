package com.zalviren.cover.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * This looks up log files based on the appender defined in the {@code logback.xml} file.
 *
 * <p>These holds the log file for the full lifecycle of the classloader.
 */
public class LocalLogFiles extends LogFiles {
  private static final String USER_LOG_APPENDER_NAME = "user-log-appender";
  private static final String SUPPORT_LOG_APPENDER_NAME = "support-log-appender";
  protected final FileAppender<ILoggingEvent> userAppender;
  protected final FileAppender<ILoggingEvent> supportAppender;

  /**
   * Creates a log file provider from the contents of the {@code logback.xml} file.
   *
   * @return A {@link LocalLogFiles} that holds the log file locations as defined in {@code
   *     logback.xml}.
   */
  public static LocalLogFiles ofLogbackXml() {
    // Needs logback as the SLF4J binding. If an appender name is missing, this passes null, which
    // fails only later in getUserLog or getSupportLog. A non-file appender fails the cast.
    Logger logger = (Logger) LoggerFactory.getLogger(LoggerFactory.DIFFBLUE_LOGGER);
    return new LocalLogFiles(
        (FileAppender<ILoggingEvent>) logger.getAppender(USER_LOG_APPENDER_NAME),
        (FileAppender<ILoggingEvent>) logger.getAppender(SUPPORT_LOG_APPENDER_NAME));
  }

  protected LocalLogFiles(
      FileAppender<ILoggingEvent> userAppender, FileAppender<ILoggingEvent> supportAppender) {
    this.userAppender = userAppender;
    this.supportAppender = supportAppender;
  }

  @Override
  public Path getUserLog() {
    // A relative file name is resolved against the working directory at the time of the call.
    return Paths.get(userAppender.getFile()).toAbsolutePath();
  }

  @Override
  public Path getSupportLog() {
    return Paths.get(supportAppender.getFile()).toAbsolutePath();
  }
}
