package com.zalviren.cover.analytics.reporting;

import com.zalviren.cover.analytics.entity.TelemetryEvent;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.message.BaseMessage;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builds the telemetry events that the program sends. */
public final class TelemetryEvents {
  private TelemetryEvents() {}

  /** An event whose tags are given as name, value, name, value... */
  public static TelemetryEvent createEventFromPairs(String name, String... tagPairs) {
    Map<String, Object> tags = new LinkedHashMap<>();
    for (int i = 0; i + 1 < tagPairs.length; i += 2) {
      tags.put(tagPairs[i], tagPairs[i + 1]);
    }
    return new TelemetryEvent(1, name, tags, Instant.now());
  }

  /** An event with how long it took and its numbers as tags. */
  public static TelemetryEvent createEventWithDuration(
      String name, Duration duration, Map<String, Number> properties) {
    return new TelemetryEvent(1, name, new LinkedHashMap<>(properties), Instant.now(), duration);
  }

  /** A failure event that names the message's code. */
  public static TelemetryEvent createNamedFailureEvent(
      BaseMessage message, String name, MessageFormatter formatter) {
    return createEventFromPairs(name, "code", formatter.getCode(message));
  }
}
