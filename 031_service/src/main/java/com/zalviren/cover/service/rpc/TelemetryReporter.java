package com.zalviren.cover.service.rpc;

import com.zalviren.cover.analytics.entity.TelemetryEvent;
import com.zalviren.cover.analytics.service.TelemetryService;
import com.zalviren.cover.logging.ClientApi;
import com.zalviren.cover.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;

public class TelemetryReporter extends TelemetryService {
  private static final Logger logger = LoggerFactory.getLogger(TelemetryReporter.class);

  private final ClientApi client;

  public TelemetryReporter(CallbackClient client) {
    this.client = client;
  }

  public final void send(TelemetryEvent event) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
        oos.writeObject(event);
      }
      client.sendTelemetryEvent(baos.toByteArray());
    } catch (IOException e) {
      logger.warn("Can't serialize telemetry event", e);
    }
  }

  public void close() {

  }
}
