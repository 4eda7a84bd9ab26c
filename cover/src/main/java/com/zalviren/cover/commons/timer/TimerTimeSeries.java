package com.zalviren.cover.commons.timer;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Timings of multiple encapsulated timers.
 */
public class TimerTimeSeries implements TimeSeries {

  private final String id;
  private final Timer totalTimer;
  private final Map<String, Timer> timers;

  public TimerTimeSeries(String id) {
    this.id = id;
    // Runs independently of the segment timers. The caller must start it, and its time is not
    // their sum.
    totalTimer = new SimpleTimer(id + "-total");
    // Insertion order fixes the order of getTimeSegments and takes part in equality.
    timers = new LinkedHashMap<>();
  }

  @JsonIgnore
  public Timer getTotalTimer() {
    return totalTimer;
  }

  /**
   * Create an encapsulated timer.
   *
   * Ex. Timer timer = timerSeries.newTimer("foo");
   *
   * @param timeSegmentId timer id
   * @throws IllegalArgumentException if there already exists a
   * timer for timeSegmentId
   * @return a new timer
   */
  public Timer newTimer(String timeSegmentId) {
    // Also rejects ids first added through getOrCreateTimer.
    if (timers.containsKey(timeSegmentId)) {
      throw new IllegalArgumentException("TimeSegmentId already present: " + timeSegmentId);
    }
    SimpleTimer timer = new SimpleTimer(timeSegmentId);
    timers.put(timeSegmentId, timer);
    return timer;
  }

  /**
   * Get the timer for timeSegmentId if exists, otherwise apply
   * the supplier to create a new timer.
   *
   * @param timeSegmentId timer id
   * @param supplier creates a new timer if none exists for id
   * @return {@code this.timers.computeIfAbsent(timeSegmentId, id -> supplier.get())}
   */
  public Timer getOrCreateTimer(String timeSegmentId, Supplier<Timer> supplier) {
    // Shares the map with newTimer, so each id has at most one timer. The supplier runs only for a
    // new id.
    return timers.computeIfAbsent(timeSegmentId, id -> supplier.get());
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public long getTotalDurationNano() {
    return totalTimer.getTotalDurationNano();
  }

  @Override
  public List<TimeSegment> getTimeSegments() {
    // Built fresh on each call from the current timer values, so results change while timers run.
    List<TimeSegment> timeSegmentList = new ArrayList<>();
    for (Map.Entry<String, Timer> entry : timers.entrySet()) {
      timeSegmentList.add(new TimeSegment(entry.getKey(), entry.getValue().getTotalDurationNano()));
    }
    return timeSegmentList;
  }

  @Override
  public boolean equals(Object obj) {
    return equalsOtherTimeSeries(obj);
  }

  @Override
  public int hashCode() {
    return getHashCode();
  }
}
