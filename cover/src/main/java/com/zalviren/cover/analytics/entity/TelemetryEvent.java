package com.zalviren.cover.analytics.entity;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A telemetry event, carrying a name, a count, a timestamp, a {@link java.time.Duration} in
 * {@link #Duration} and additional information in {@link #Tags}.
 */
public class TelemetryEvent implements Serializable {

  /** Number of times this telemetry event occurred. */
  public final int Count;

  /** Name of the telemetry event. */
  public final String Name;

  /**
   * Telemetry event tag names and values transmitted with the event metadata (count, duration
   * etc.). For example {@link com.zalviren.cover.analytics.api.Events#SCOPE} mapped to {@link
   * com.zalviren.cover.analytics.api.Events#PACKAGE_SCOPE}.
   */
  public final Map<String, Object> Tags;

  /** Timestamp of the {@link TelemetryEvent}. */
  public final Instant Timestamp;

  /** Optional {@link Duration} field used for Performance telemetry events. */
  public final Duration Duration;

  /**
   * Constructs a {@link TelemetryEvent#TelemetryEvent(int, String, Map, Instant, Duration)} with
   * {@link java.time.Duration#ZERO} for {@link #Duration}.
   */
  public TelemetryEvent(int count, String name, Map<String, Object> tags, Instant timestamp) {
    // Events built this way report a duration of PT0S.
    this(count, name, tags, timestamp, java.time.Duration.ZERO);
  }

  /**
   * Telemetry events are constructed using the given fields.
   *
   * @param count The count of the number of occurrences of this telemetry event.
   * @param name The name.
   * @param tags The tags. Must not be null.
   * @param timestamp The timestamp.
   * @param duration The duration.
   */
  public TelemetryEvent(
      int count,
      String name,
      Map<String, Object> tags,
      Instant timestamp,
      Duration duration) {
    // Only the tags are wrapped, as a read-only view rather than a copy. A caller that still holds
    // the original map can change what Tags shows.
    this.Count = count;
    this.Name = name;
    // Prevent event mutability, but may not be thread-safe due to shallow immutibility.
    this.Tags = Collections.unmodifiableMap(tags);
    this.Timestamp = timestamp;
    this.Duration = duration;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(this.Name).append(" at ").append(this.Timestamp).append(" :");
    builder.append(" count ").append(this.Count);
    builder.append(" duration ").append(this.Duration);
    // Tags appear in the map's own order, and an empty map leaves nothing after "tags". Example:
    // name x, count 1, tags {Scope=Class} gives "x at <timestamp> : count 1 duration PT0S tags
    // Scope: Class".
    final String tags = hashMapToString(this.Tags);
    builder.append(" tags ").append(tags);
    return builder.toString();
  }

  /**
   * Creates a modified clone of this event with the provided set of additional keys/values, in
   * order to decorate the event with more details.
   *
   * @param tags {@link #Tags} to merge with existing {@link #Tags}
   * @return Copy of the original TelemetryEvent with new fields appended.
   */
  public TelemetryEvent withTags(Map<String, Object> tags) {
    // The copy keeps the existing order. A key that is already present takes the new value but
    // keeps its position. Example: {Scope: Method} merged with {Scope: Class, Count: 2} gives
    // {Scope: Class, Count: 2}. This event itself is left unchanged.
    Map<String, Object> combinedTags = new LinkedHashMap<>(this.Tags);
    combinedTags.putAll(tags);
    return new TelemetryEvent(this.Count, this.Name, combinedTags, this.Timestamp, this.Duration);
  }

  private static String hashMapToString(Map<?, ?> map) {
    // Each entry is rendered as "key: value", with entries joined by ", ".
    return map.entrySet().stream()
        .map(e -> e.getKey() + ": " + e.getValue())
        .collect(Collectors.joining(", "));
  }
}
