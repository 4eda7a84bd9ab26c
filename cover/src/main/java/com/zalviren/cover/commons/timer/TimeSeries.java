/*
 * Defines a named series of timed segments plus an overall total in nanoseconds, with default
 * methods that implementations share for derived segments, duplicate-id validation, json-simple
 * serialization, equality and hashing. Jackson reads and writes the properties id, segments and
 * total and deserializes any TimeSeries as a SnapshotTimeSeries. toJson instead writes the
 * differently named keys id, timeSegments and totalDuration, which SnapshotTimeSeries.fromJson
 * reads back.
 */
package com.zalviren.cover.commons.timer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A POJO that represents a series of TimeSegments.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
@JsonDeserialize(as = SnapshotTimeSeries.class)
public interface TimeSeries {

  public static final String JSON_ID_KEY = "id";
  public static final String JSON_TIME_SEGMENTS_KEY = "timeSegments";
  public static final String JSON_TOTAL_KEY = "totalDuration";

  @JsonProperty("id")
  String getId();

  @JsonProperty("segments")
  List<TimeSegment> getTimeSegments();

  @JsonProperty("total")
  long getTotalDurationNano();

  @JsonIgnore
  default TimeSegment getTotalDuration() {
    // Wraps the total as a segment so it can be printed or converted like the others; toString and
    // getHashCode use it.
    return new TimeSegment("~total", getTotalDurationNano());
  }

  @JsonIgnore
  default TimeSegment getRemainder() {
    // For example, a 10 ms total with segments of 3 ms and 4 ms leaves 3 ms; segments summing past
    // the total give a negative value.
    long remainder = getTotalDurationNano() - toDurationNanoSumOfSegments(getTimeSegments());
    return new TimeSegment("~remainder", remainder);
  }

  default void validate() {
    // Only the repeated ids appear in the message; for example, segments a, b, a give "Found
    // duplicate: [a]".
    Set<String> nonDuplicateIds = findDuplicateSegmentIds(getTimeSegments());
    if (!nonDuplicateIds.isEmpty()) {
      throw new IllegalArgumentException("Found duplicate: " + nonDuplicateIds);
    }
  }

  default long toDurationNanoSumOfSegments(List<TimeSegment> theseTimeSegments) {
    return theseTimeSegments.stream().mapToLong(TimeSegment::getDurationNano).sum();
  }

  default Set<String> findDuplicateSegmentIds(List<TimeSegment> theseTimeSegments) {
    Set<String> duplicateIds = new LinkedHashSet<>();
    Set<String> ids = new LinkedHashSet<>();
    // An id is reported once however often it repeats, in order of its first repeat; for example,
    // a, b, b, a, a gives [b, a].
    for (TimeSegment timeSegment : theseTimeSegments) {
      if (ids.contains(timeSegment.getId())) {
        duplicateIds.add(timeSegment.getId());
      }
      ids.add(timeSegment.getId());
    }
    return duplicateIds;
  }

  default JSONObject toJson() throws IOException {
    JSONArray timePointsArray = new JSONArray();
    for (TimeSegment timePoint : getTimeSegments()) {
      timePointsArray.add(timePoint.toJson());
    }
    JSONObject result = new JSONObject();
    result.put(JSON_ID_KEY, getId());
    result.put(JSON_TOTAL_KEY, getTotalDurationNano());
    result.put(JSON_TIME_SEGMENTS_KEY, timePointsArray);
    return result;
  }

  default boolean equalsOtherTimeSeries(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (!(other instanceof TimeSeries)) {
      return false;
    }
    TimeSeries otherTs = (TimeSeries) other;
    if (!getId().equals(otherTs.getId())) {
      return false;
    }
    if (getTotalDurationNano() != otherTs.getTotalDurationNano()) {
      return false;
    }
    // Arrays.equals compares segments pairwise in order, and the instanceof check admits other
    // implementations, so a snapshot equals the live series it copied while their readings match.
    return Arrays.equals(getTimeSegments().toArray(), otherTs.getTimeSegments().toArray());
  }

  @JsonIgnore
  default int getHashCode() {
    return Objects.hash(getId(), getTotalDuration(), Objects.hash(getTimeSegments().toArray()));
  }
}
