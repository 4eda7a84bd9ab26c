package com.zalviren.cover.service.analyzer.grpc;

import com.zalviren.cover.logging.LogLevel;
import com.zalviren.cover.logging.LoggerFactory;

import org.apache.commons.lang3.StringUtils;

/** Sets the analyzer's log level to the one that its configuration names. */
final class LogLevels {
  private LogLevels() {}

  /** @param logLevel the name of a {@link LogLevel}; a blank name leaves the level as it is */
  static void update(final String logLevel) {
    if (!StringUtils.isBlank(logLevel)) {
      LoggerFactory.setLogLevel(LogLevel.ofName(logLevel));
    }
  }
}
