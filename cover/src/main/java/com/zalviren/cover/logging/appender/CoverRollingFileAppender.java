package com.zalviren.cover.logging.appender;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.zalviren.cover.logging.filter.NoProgressEventFilter;

import java.util.Objects;

/**
 * Configure a {@link RollingFileAppender} according to the specified {@link LogFileAudience}.
 *
 * If no rolling policy is configured, a time based one is used: the {@code .log} suffix of the
 * file name is replaced by {@code .%d.gz}, so rolled over files are compressed and named by date.
 */
public class CoverRollingFileAppender extends RollingFileAppender<ILoggingEvent> {

  private LogFileAudience audience;

  public CoverRollingFileAppender() {
    setImmediateFlush(true);
    addFilter(new NoProgressEventFilter());
  }

  @Override
  public void start() {
    // The audience encoder and filters go in first, so super.start sees a configured appender.
    Objects.requireNonNull(audience).configure(this);

    if (getRollingPolicy() == null) {
      final TimeBasedRollingPolicy<Object> rollingPolicy = new TimeBasedRollingPolicy<>();
      rollingPolicy.setParent(this);
      rollingPolicy.setContext(context);
      // For example, cover.log becomes cover.%d.gz. A trailing .log is replaced; other names
      // get .%d.gz appended.
      rollingPolicy.setFileNamePattern(fileName.endsWith(".log")
          ? fileName.replaceAll("\\.log$", ".%d.gz") : fileName + ".%d.gz");
      // The policy is linked to this appender and started before it is installed and before
      // super.start runs.
      rollingPolicy.start();

      setRollingPolicy(rollingPolicy);
    }

    super.start();
  }

  public void setAudience(LogFileAudience audience) {
    this.audience = audience;
  }

}
