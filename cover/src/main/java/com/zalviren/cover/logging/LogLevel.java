package com.zalviren.cover.logging;

import ch.qos.logback.classic.Level;

/**
 * Log levels we recognise and use.
 * 
 * The values defined by this enum can be mapped to Logback's {@link Level}.
 * 
 * The constants are ordered from most verbose to least verbose, so a level enables all logs of
 * the same or lower verbosity. Thus, DEBUG will enable INFO logs, or ERROR will enable only ERROR.
 */
public enum LogLevel {
  /**
   * isGreaterOrEqual compares by declaration order, so reordering or inserting constants changes
   * its results.
   */
  ALL, TRACE, DEBUG, INFO, WARN, ERROR, OFF;

  /** @return a {@link LogLevel} of the specified name */
  public static LogLevel ofName(String name) {
    // Case-insensitive, so "debug" gives DEBUG; an unknown name throws IllegalArgumentException.
    return LogLevel.valueOf(name.toUpperCase());
  }

  /**
   * Is this level the same as or less verbose than {@code level} given?
   * 
   * @param level LogLevel the level specified
   * @return true if the current level's ordinal is greater than or equal to {@code level}'s
   */
  public final boolean isGreaterOrEqual(LogLevel level) {
    // E.g. WARN.isGreaterOrEqual(INFO) is true, since 4 >= 3.
    return this.ordinal() >= level.ordinal();
  }

  /** @return a {@link LogLevel} of the specified {@code logbackLevel} */
  public static LogLevel ofLogbackLevel(Level logbackLevel) {
    // This works only while Logback's level strings equal these constant names.
    return LogLevel.ofName(logbackLevel.levelStr);
  }

  /** @return {@link Level} representation of this {@code LogLevel} */
  public final Level toLogbackLevel() {
    return toLogbackLevel(this);
  }

  /**
   * @param logLevel {@link LogLevel} to map
   * @return {@link Level} representation of the given {@link LogLevel}
   */
  public static Level toLogbackLevel(LogLevel logLevel) {
    switch (logLevel) {
      case ALL:
        return Level.ALL;
      case TRACE:
        return Level.TRACE;
      case DEBUG:
        return Level.DEBUG;
      case INFO:
        return Level.INFO;
      case WARN:
        return Level.WARN;
      case ERROR:
        return Level.ERROR;
      case OFF:
        return Level.OFF;
      // Reached only if a constant is added without a case above.
      default:
        throw new IllegalStateException(
            "Level " + logLevel.name() + " is not mapped to a Logback Level");
    }
  }
}
