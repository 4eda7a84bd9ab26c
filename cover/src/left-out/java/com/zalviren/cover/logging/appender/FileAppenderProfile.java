/*
 * Configures a Logback file appender in one of two log layouts by installing components on it.
 * USER drops events below INFO and prints time, level, the shared tag, the message and the
 * %filterStackTrace output. SUPPORT keeps every level and adds thread and logger columns. Both
 * replace license_key= followed by 19 letters, digits or dashes (four groups of four plus three
 * dashes) with a masked key in the message text. Each component gets the appender's context and is
 * started before it is attached.
 */
package com.zalviren.cover.logging.appender;

import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.zalviren.cover.logging.LogConstants;
import com.zalviren.cover.logging.PatternEncoder;

public enum FileAppenderProfile {
  USER() {
    @Override
    public final void configure(FileAppender<ILoggingEvent> appender) {
      ThresholdFilter thresholdFilter;
      (thresholdFilter = new ThresholdFilter()).setContext(appender.getContext());
      thresholdFilter.setLevel("INFO");
      // ThresholdFilter answers NEUTRAL while it is not started, so skipping start would let DEBUG
      // and TRACE events through.
      thresholdFilter.start();
      appender.addFilter(thresholdFilter);
      PatternEncoder encoder;
      (encoder = new PatternEncoder())
          .setPattern(
              new StringBuilder("%d{HH:mm:ss.SSS} %-8([%level])")
                  .append(LOG_TAG)
                  .append(
                      " %replace(%message){'license_key=[-A-Z0-9]{19}',"
                          + "'license_key=XXXX-XXXX-XXXX-XXXX'}%filterStackTrace")
                  .append("%n")
                  .toString());
      encoder.setContext(appender.getContext());
      encoder.start();
      appender.setEncoder(encoder);
    }
  },
  SUPPORT() {
    @Override
    public final void configure(FileAppender<ILoggingEvent> appender) {
      PatternEncoder encoder;
      (encoder = new PatternEncoder())
          .setPattern(
              new StringBuilder("%d{HH:mm:ss.SSS} %-8([%level])")
                  .append(LOG_TAG)
                  .append(" %-20([%thread])[%logger]")
                  .append(
                      " %replace(%message){'license_key=[-A-Z0-9]{19}',"
                          + "'license_key=XXXX-XXXX-XXXX-XXXX'}%n")
                  .toString());
      encoder.setContext(appender.getContext());
      encoder.start();
      appender.setEncoder(encoder);
    }
  };
  /**
   * Read only when configure runs, after enum initialization has finished, so the constant bodies
   * see it set.
   */
  private static final String LOG_TAG = LogConstants.TAG_PATTERN;

  public abstract void configure(FileAppender<ILoggingEvent> appender);
}
