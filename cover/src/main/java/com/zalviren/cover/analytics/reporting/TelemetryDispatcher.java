package com.zalviren.cover.analytics.reporting;

import com.zalviren.cover.analytics.entity.TelemetryEvent;

import java.util.Map;
import java.util.UUID;

/**
 * Sends the run's events through the sender of a back-end, each with the run's common properties.
 */
public class TelemetryDispatcher extends TelemetrySink {
  private final EventSender sender;
  private final EventPayload payload;
  private final String sessionId = UUID.randomUUID().toString();

  public TelemetryDispatcher(EventSender sender, Map<String, Object> baseProperties) {
    this.sender = sender;
    this.payload = new EventPayload(baseProperties);
  }

  @Override
  public void send(TelemetryEvent event) {
    sender.send(event, payload);
  }

  @Override
  public String getSessionId() {
    return sessionId;
  }
}
