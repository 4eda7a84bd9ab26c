package com.zalviren.cover.logging;

import ch.qos.logback.classic.Logger;

import com.zalviren.cover.logging.appender.CoverFileAppender;
import com.zalviren.cover.logging.appender.LogFileAudience;

import java.time.LocalDateTime;

import javax.annotation.WillNotClose;

/**
 * Log session that writes the user and support logs to timestamped files while it is open.
 */
public final class LogFileSession extends DefaultLogFileLocator
    implements AutoCloseable {
  /**
   * Opens a new log session writing to timestamped variants of the current log files.
   * 
   * @return the new log session
   */
  @WillNotClose
  public static LogFileSession open() {
    // Nanos are zeroed, so names have one-second resolution and two sessions opened in the same
    // second share files. LocalDateTime.toString omits zero seconds, so the infix then has no
    // seconds digits.
    LocalDateTime timestamp = LocalDateTime.now().withNano(0);
    final String infix = "-" + timestamp.toString().replaceAll("\\W", "") + ".log";
    DefaultLogFileLocator locator = create();
    CoverFileAppender userAppender = new CoverFileAppender();
    userAppender.setContext(locator.userLogAppender.getContext());
    // Only a trailing ".log" is replaced. Without one, the session writes to the same file as the
    // existing appender.
    userAppender.setFile(locator.userLogAppender.getFile().replaceFirst("\\.log$", infix));
    userAppender.setAudience(LogFileAudience.USER);
    userAppender.start();
    CoverFileAppender supportAppender = new CoverFileAppender();
    supportAppender.setContext(locator.supportLogAppender.getContext());
    supportAppender.setFile(locator.supportLogAppender.getFile().replaceFirst("\\.log$", infix));
    supportAppender.setAudience(LogFileAudience.SUPPORT);
    supportAppender.start();
    return new LogFileSession(userAppender, supportAppender);
  }

  private LogFileSession(CoverFileAppender userAppender, CoverFileAppender supportAppender) {
    // The inherited fields now hold the session appenders, so the getters and close() act on the
    // session files.
    super(userAppender, supportAppender);
    Logger logger = (Logger) Loggers.getLogger("com.zalviren");
    logger.addAppender(userAppender);
    logger.addAppender(supportAppender);
  }

  /**
   * Closes this log session, disconnecting it from further logging events.
   */
  @Override
  public final void close() {
    Logger logger = (Logger) Loggers.getLogger("com.zalviren");
    // Detaching comes before stopping, so no event reaches a stopped appender.
    logger.detachAppender(userLogAppender);
    logger.detachAppender(supportLogAppender);
    userLogAppender.stop();
    supportLogAppender.stop();
  }
}
