package com.zalviren.cover.logging;

/**
 * The remote logging service interface used by <code>RemoteLogAppender</code>.
 *
 * <p>The {@code byte[]} are serialized {@code Serializable}s.
 */
@SuppressWarnings("InterfaceMayBeAnnotatedFunctional")
public interface RemoteLogger {
  /** Submit a serialized log message for processing at the remote logging service. */
  void log(byte[] serializedEvent);

  /** Submit a serialized telemetry event for processing at the remote logging service. */
  void submitTelemetryEvent(byte[] serializedEvent);
}
