/*
 * Deprecated logging callbacks that do nothing by default; logThrowable falls back to debug with
 * the session id and message, dropping the throwable itself.
 */
package com.zalviren.cover.generation;

@Deprecated
public interface LegacyLogListener {
  @Deprecated
  default void info(String sessionId, String message) {}

  @Deprecated
  default void log(String level, String message, boolean enableTelemetry) {}

  @Deprecated
  default void error(String sessionId, String message) {}

  @Deprecated
  default void debug(String sessionId, String message) {}

  @Deprecated
  default void logThrowable(String sessionId, String message, Throwable throwable) {
    debug(sessionId, message);
  }
}
