/*
 * Sets up a file appender's layout and filtering for a given audience. Each constant's configure
 * attaches a started pattern encoder built from the shared pattern pieces below. USER also adds an
 * INFO threshold filter. configure must run before the appender starts, as both cover appenders do
 * in start.
 */
package com.zalviren.cover.logging.appender;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

/**
 * The audience for which we intend to produce log files.
 */
public enum LogFileAudience {

  /**
   * The default log file shown to the user.
   */
  USER {
    @SuppressWarnings("resource")
    @Override
    public void configure(FileAppender<ILoggingEvent> appender) {
      // Events below INFO are dropped from the user file; SUPPORT adds no threshold, so it writes
      // every level that reaches the appender.
      final ThresholdFilter threshold = new ThresholdFilter();
      threshold.setContext(appender.getContext());
      threshold.setLevel("INFO");
      threshold.start();

      appender.addFilter(threshold);

      final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
      encoder.setPattern(
          new StringBuilder()
              .append(TIMESTAMP_PATTERN).append(" ")
              .append(LEVEL_PATTERN)
              .append(PHASE_PATTERN).append(" ")
              .append(MESSAGE_PATTERN)
              .append(FILTER_STACK_TRACE_PATTERN)
              .append(NEWLINE_PATTERN)
              .toString());
      encoder.setContext(appender.getContext());
      encoder.start();

      appender.setEncoder(encoder);
    }
  },

  /**
   * A detailed log file with the developers in mind.
   */
  SUPPORT {
    @Override
    public void configure(FileAppender<ILoggingEvent> appender) {
      final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
      encoder.setPattern(
          new StringBuilder()
              .append(TIMESTAMP_PATTERN).append(" ")
              .append(LEVEL_PATTERN)
              .append(PHASE_PATTERN)
              .append(THREAD_PATTERN)
              .append(LOGGER_PATTERN).append(" ")
              .append(MESSAGE_PATTERN)
              .append(NEWLINE_PATTERN)
              .toString());
      encoder.setContext(appender.getContext());
      encoder.start();

      appender.setEncoder(encoder);
    }
  };

  public abstract void configure(FileAppender<ILoggingEvent> appender);

  private static final String TIMESTAMP_PATTERN = "%d{HH:mm:ss.SSS}";
  /**
   * Pads the bracketed level to eight characters, left-aligned, so messages line up; for example
   * [INFO] is followed by two spaces.
   */
  private static final String LEVEL_PATTERN = "%-8([%level])";
  /**
   * Reads the phase key from the MDC; when it is unset the brackets stay empty.
   */
  private static final String PHASE_PATTERN = "[%X{phase}]";
  private static final String THREAD_PATTERN = "[%thread]";
  private static final String LOGGER_PATTERN = "[%logger]";
  /**
   * Masks license keys in the message: license_key= followed by exactly 19 capitals, digits or
   * dashes is replaced, so license_key=ABCD-1234-EFGH-5678 becomes
   * license_key=XXXX-XXXX-XXXX-XXXX.
   */
  private static final String MESSAGE_PATTERN = "%replace(%message){'license_key=[-A-Z0-9]{19}','license_key=XXXX-XXXX-XXXX-XXXX'}";
  private static final String FILTER_STACK_TRACE_PATTERN = "%filterStackTrace";
  private static final String NEWLINE_PATTERN = "%n";

}
