/*
 * Java-serializes each telemetry event and passes the bytes to the callback client's telemetry
 * call.
 */
package com.zalviren.cover.service.rpc;

import com.zalviren.cover.analytics.api.Telemetry;
import com.zalviren.cover.analytics.entity.TelemetryEvent;
import com.zalviren.cover.logging.RemoteLogger;
import com.zalviren.cover.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;

public class TelemetryReporter extends Telemetry {
  private static final Logger logger = LoggerFactory.getLogger(TelemetryReporter.class);

  /**
   * Held through the RemoteLogger interface, though the constructor requires a CallbackClient.
   */
  private final RemoteLogger client;

  public TelemetryReporter(CallbackClient client) {
    this.client = client;
  }

  @Override
  public final void transmit(TelemetryEvent event) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Closing the stream flushes its buffered data into baos before toByteArray reads it.
      try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
        oos.writeObject(event);
      }
      client.submitTelemetryEvent(baos.toByteArray());
    } catch (IOException e) {
      // A serialization failure, such as a field that cannot be serialized, drops the event after
      // this warning.
      logger.warn("Can't serialize telemetry event", e);
    }
  }

  public void close() {

  }
}
