/*
 * Holds a fixed copy of a time series (id, total nanoseconds and segment list) built from Jackson
 * properties, explicit values, another TimeSeries or a json-simple object. Each constructor copies
 * the segment list and then runs validate, so duplicate segment ids are rejected at creation.
 * Getters expose the copy read-only, and equality and hashing come from the TimeSeries defaults.
 */
package com.zalviren.cover.commons.timer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Unmodifiable TimeSeries snapshot.
 */
public class SnapshotTimeSeries implements TimeSeries {

  private final String id;
  private final long nanoDurationTotal;
  private final List<TimeSegment> timeSegments;

  @JsonCreator
  public SnapshotTimeSeries(
      @JsonProperty("id") String id,
      @JsonProperty("total") long nanoDurationTotal,
      @JsonProperty("segments") List<TimeSegment> timeSegments) {
    this.id = id;
    this.nanoDurationTotal = nanoDurationTotal;
    this.timeSegments = new ArrayList<>(timeSegments);
    validate();
  }

  public SnapshotTimeSeries(String id, List<TimeSegment> timeSegments) {
    this.id = id;
    // The total is derived from the segments, so getRemainder is zero; for example, segments of 3
    // ms and 4 ms give a 7 ms total.
    this.nanoDurationTotal = toDurationNanoSumOfSegments(timeSegments);
    this.timeSegments = new ArrayList<>(timeSegments); // defensive copy
    validate();
  }

  public SnapshotTimeSeries(TimeSeries timeSeries) {
    // Freezes the source's current readings, such as those of a live TimerTimeSeries whose timers
    // may still be running.
    this(timeSeries.getId(), timeSeries.getTotalDurationNano(), timeSeries.getTimeSegments());
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public long getTotalDurationNano() {
    return nanoDurationTotal;
  }

  @Override
  public List<TimeSegment> getTimeSegments() {
    return Collections.unmodifiableList(timeSegments);
  }

  public static SnapshotTimeSeries fromJson(JSONObject jsonObject) throws IOException {
    String id = (String) jsonObject.get(JSON_ID_KEY);
    // Reads the keys written by TimeSeries.toJson, not the Jackson property names; json-simple
    // yields integral numbers as Long, which this cast expects.
    long totalTime = (Long) jsonObject.get(JSON_TOTAL_KEY);
    JSONArray jsonTimeSegments = (JSONArray) jsonObject.get(JSON_TIME_SEGMENTS_KEY);
    List<TimeSegment> timeSegments = new ArrayList<>();
    for (Object timeSegmentObj : jsonTimeSegments) {
      JSONObject jsonTimeSegment = (JSONObject) timeSegmentObj;
      timeSegments.add(TimeSegment.fromJson(jsonTimeSegment));
    }
    return new SnapshotTimeSeries(id, totalTime, timeSegments);
  }

  @Override
  public int hashCode() {
    return getHashCode();
  }

  @Override
  public boolean equals(Object other) {
    return equalsOtherTimeSeries(other);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb
        .append("TimeSeries{id=").append(id)
        .append(",totalDuration=").append(getTotalDuration().getTime(TimeUnit.MILLISECONDS))
        .append(",timeSegments=").append(timeSegments)
        .append("}");
    return sb.toString();
  }
}
