/*
 * Logging facade with five levels, each offering a message-with-throwable overload, a
 * format-with-arguments overload and a plain-message overload.
 */
package com.zalviren.fuzztest.shared.proxy;

public interface LoggerProxy {
  void debug(String msg, Throwable throwable);

  /**
   * A call with a string and a single Throwable binds to the (String, Throwable) overload, because
   * Java prefers it over varargs.
   */
  void debug(String format, Object... arguments);

  void debug(String msg);

  void trace(String msg, Throwable throwable);

  void trace(String format, Object... arguments);

  void trace(String msg);

  void info(String msg, Throwable throwable);

  void info(String format, Object... arguments);

  void info(String msg);

  void warn(String msg, Throwable throwable);

  void warn(String format, Object... arguments);

  void warn(String msg);

  void error(String msg, Throwable throwable);

  void error(String format, Object... arguments);

  void error(String msg);
}
