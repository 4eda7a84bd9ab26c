/*
 * Writes log events to a file whose filter and encoder come from a LogFileAudience. The
 * constructor sets flushing, appending and the progress filter. start applies the audience, then
 * starts the file appender.
 */
package com.zalviren.cover.logging.appender;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.zalviren.cover.logging.filter.NoProgressEventFilter;

import java.util.Objects;

/**
 * Configure a {@link FileAppender} according to the specified {@link LogFileAudience}.
 */
public class CoverFileAppender extends FileAppender<ILoggingEvent> {

  private LogFileAudience audience;

  public CoverFileAppender() {
    setImmediateFlush(true);
    setAppend(true);
    addFilter(new NoProgressEventFilter());
  }

  @Override
  public void start() {
    // Throws NullPointerException if setAudience was not called before start.
    Objects.requireNonNull(audience).configure(this);
    super.start();
  }

  public void setAudience(LogFileAudience audience) {
    this.audience = audience;
  }

}
