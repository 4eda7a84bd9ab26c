package com.zalviren.cover.analytics.reporting;

import com.zalviren.cover.analytics.entity.TelemetryEvent;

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
}
