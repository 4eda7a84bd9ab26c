/*
 * Immutable pairing of an id with a duration in nanoseconds, convertible to other time units and
 * to and from json-simple objects keyed "id" and "duration"; equality and hashing use both fields.
 */
package com.zalviren.cover.commons.timer;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;

/**
 * A POJO that pairs id and timing.
 */
public class TimeSegment {

  public static final String JSON_ID_KEY = "id";
  public static final String JSON_DURATION_KEY = "duration";

  private final String id;
  private final long durationNano;

  public TimeSegment(String id, long durationNano) {
    this.id = id;
    this.durationNano = durationNano;
  }

  public String getId() {
    return id;
  }

  public long getDurationNano() {
    return durationNano;
  }

  public long getTime(TimeUnit timeUnit) {
    // TimeUnit.convert truncates, so 2,345,678 ns yields 2 ms.
    return timeUnit.convert(getDurationNano(), TimeUnit.NANOSECONDS);
  }

  public JSONObject toJson() throws IOException {
    JSONObject result = new JSONObject();
    result.put(JSON_ID_KEY, id);
    result.put(JSON_DURATION_KEY, durationNano);
    return result;
  }

  /**
   * Parses a JSONObject into TimeSegment.
   * Ex. {"id":"foo","duration":2345}
   * @return the parsed TimeSegment
   * @throws IOException if parsing fails
   */
  public static TimeSegment fromJson(JSONObject jsonObject) throws IOException {
    String id = (String) jsonObject.get(JSON_ID_KEY);
    // json-simple parses integral numbers as Long; the cast here and the unboxing in the
    // constructor call depend on that.
    Long nanoTime = (Long) jsonObject.get(JSON_DURATION_KEY);
    return new TimeSegment(id, nanoTime);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, durationNano);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (getClass() != other.getClass()) {
      return false;
    }
    TimeSegment otherTp = (TimeSegment) other;
    // Ids are non-null under the package's parameter default, so equals is called on them
    // directly.
    return id.equals(otherTp.id) && durationNano == otherTp.durationNano;
  }

  @Override
  public String toString() {
    // Shows truncated milliseconds, so durations under one millisecond print as 0.
    return String.format("{id=%s,duration=%d}", id, getTime(TimeUnit.MILLISECONDS));
  }
}
