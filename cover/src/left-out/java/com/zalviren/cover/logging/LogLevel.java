package com.zalviren.cover.logging;

/**
 * This is a list of the logging levels that can be set. They map to the levels
 * provided by the wrapped logging library.
 */
public enum LogLevel {
  /** Include all logging. */
  ALL,
  /** Log tracing information and above. */
  TRACE,
  /** Log debugging information and above. */
  DEBUG,
  /** Log information and above. */
  INFO,
  /** Log warnings and above. */
  WARN,
  /** Log errors and above. */
  ERROR,
  /** Don't log anything. */
  OFF;

  /** Maps the name of the level to a LogLevel, regardless of case. */
  public static LogLevel ofName(String name) {
    // Throws IllegalArgumentException for an unknown name and NullPointerException for null.
    // Upper-casing uses the default locale.
    return LogLevel.valueOf(name.toUpperCase());
  }
}
