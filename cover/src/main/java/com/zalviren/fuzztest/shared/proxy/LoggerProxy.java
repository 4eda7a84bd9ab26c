/*
 * Logging facade with five levels, each offering a plain message, a message with a Throwable, and
 * a format string with arguments.
 */
package com.zalviren.fuzztest.shared.proxy;

/**
 * Logger interface.
 */
public interface LoggerProxy {

  /**
   * A String plus Throwable binds here, not to the varargs form, because Java tries fixed-arity
   * overloads first.
   */
  void debug(String message, Throwable throwable);

  void debug(String format, Object... arguments);

  /**
   * A lone String binds here rather than to the varargs form with no arguments.
   */
  void debug(String message);

  void trace(String message, Throwable throwable);

  void trace(String format, Object... arguments);

  void trace(String message);

  void info(String message, Throwable throwable);

  void info(String format, Object... arguments);

  void info(String message);

  void warn(String message, Throwable throwable);

  void warn(String format, Object... arguments);

  void warn(String message);

  void error(String message, Throwable throwable);

  void error(String format, Object... arguments);

  void error(String message);
}
