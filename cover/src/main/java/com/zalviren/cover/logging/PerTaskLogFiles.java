package com.zalviren.cover.logging;

import ch.qos.logback.classic.Logger;

import com.zalviren.cover.logging.appender.CoverFileAppender;
import com.zalviren.cover.logging.appender.LogFileAudience;

import java.time.LocalDateTime;

import javax.annotation.WillNotClose;

/**
 * Creates a log appender that uniquely identifies the log for a specific task / time period.
 */
public class PerTaskLogFiles extends LocalLogFiles implements AutoCloseable {

  /**
   * Create a new instance of {@link PerTaskLogFiles}. Consumer must call {@link #close()} to close
   * the files.
   *
   * @return The instance of this class that uses the modified log files.
   */
  @WillNotClose
  public static PerTaskLogFiles create() {
    // Nanos are dropped, so tasks started in the same second get the same suffix and share files.
    // LocalDateTime.toString omits zero seconds, so the suffix length varies.
    LocalDateTime timestamp = LocalDateTime.now().withNano(0);
    // Removing non-word characters turns "yyyy-MM-ddTHH:mm:ss" into "yyyyMMddTHHmmss".
    String suffix = "-" + timestamp.toString().replaceAll("\\W", "") + ".log";
    LocalLogFiles configured = LocalLogFiles.ofLogbackXml();

    CoverFileAppender userAppender = new CoverFileAppender();
    userAppender.setContext(configured.userAppender.getContext());
    // Only a trailing ".log" is replaced; any other name is kept unchanged and shares the
    // configured file.
    userAppender.setFile(configured.userAppender.getFile().replaceFirst("\\.log$", suffix));
    userAppender.setAudience(LogFileAudience.USER);
    userAppender.start();

    CoverFileAppender supportAppender = new CoverFileAppender();
    supportAppender.setContext(configured.supportAppender.getContext());
    supportAppender.setFile(configured.supportAppender.getFile().replaceFirst("\\.log$", suffix));
    supportAppender.setAudience(LogFileAudience.SUPPORT);
    supportAppender.start();

    return new PerTaskLogFiles(userAppender, supportAppender);
  }

  /**
   * These appenders are added alongside the configured ones, so events reach both the shared and
   * the per-task files.
   */
  private PerTaskLogFiles(
      CoverFileAppender userAppender, CoverFileAppender supportAppender) {
    super(userAppender, supportAppender);
    Logger logger = (Logger) LoggerFactory.getLogger(LoggerFactory.DIFFBLUE_LOGGER);
    logger.addAppender(userAppender);
    logger.addAppender(supportAppender);
  }

  /**
   * Detaches and closes the appenders. Although this use of appenders does not require strict
   * ordering, it is best practice to detach an appender from the logger before closing it to
   * prevent any future attempt to log using it.
   */
  @Override
  public void close() {
    Logger logger = (Logger) LoggerFactory.getLogger(LoggerFactory.DIFFBLUE_LOGGER);
    logger.detachAppender(this.userAppender);
    logger.detachAppender(this.supportAppender);
    this.userAppender.stop();
    this.supportAppender.stop();
  }
}
