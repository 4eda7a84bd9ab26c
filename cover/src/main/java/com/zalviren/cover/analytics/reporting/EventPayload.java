package com.zalviren.cover.analytics.reporting;

import com.zalviren.cover.analytics.entity.TelemetryEvent;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The JSON of events as the back-ends send them: the properties common to every event of a run
 * (such as the system information), then the event's tags, count and duration.
 */
public final class EventPayload {
  private static final String EVENT_NAME_PREFIX = "com.zalviren.cover.";

  private final Map<String, Object> baseProperties;

  public EventPayload(Map<String, Object> baseProperties) {
    this.baseProperties = new LinkedHashMap<>(baseProperties);
  }

  public JSONObject toBaseJson() {
    return new JSONObject(baseProperties);
  }

  public JSONObject toJson(TelemetryEvent event) {
    JSONObject json = toBaseJson();
    addTags(event.Tags, json);
    json.put("Count", event.Count);
    addDuration(event.Duration, json);
    return json;
  }

  public void addTags(Map<String, Object> tags, JSONObject json) {
    tags.forEach(json::put);
  }

  /** The duration in milliseconds. */
  public static void addDuration(Duration duration, JSONObject json) {
    json.put("Duration", duration.toMillis());
  }

  /** The name shown for an event: the program's own events without their package prefix. */
  public static String translateEventName(String name) {
    return name.startsWith(EVENT_NAME_PREFIX) ? name.substring(EVENT_NAME_PREFIX.length()) : name;
  }
}
