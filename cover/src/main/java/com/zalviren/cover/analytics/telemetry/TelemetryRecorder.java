package com.zalviren.cover.analytics.telemetry;

import com.zalviren.cover.analytics.entity.TelemetryEvent;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A recorder of telemetry data.
 */
public abstract class TelemetryRecorder implements AutoCloseable {

  /**
   * Shared do-nothing recorder that drops every event. Its methods are final, so it cannot be
   * given behaviour by subclassing.
   */
  public static final TelemetryRecorder NOOP =
      new TelemetryRecorder() {
        @Override
        public final void dispatch(TelemetryEvent event) {}

        @Override
        public final void close() {}
      };

  /**
   * Starts as NOOP, so getInstance returns a usable recorder even if setInstance is never called.
   */
  private static TelemetryRecorder instance = NOOP;

  public static void setInstance(TelemetryRecorder recorder) {
    instance = recorder;
  }

  public static TelemetryRecorder getInstance() {
    return instance;
  }

  private List<TelemetryFilter> filters = new ArrayList<>();

  /**
   * Records a non-empty telemetry data point, if not suppressed by any telemetry filter.
   *
   * @param v the data point to record.
   */
  public void record(TelemetryEvent v) {
    TelemetryEvent telemetryEvent;

    // An event is dispatched only when the filters return one. A null result suppresses it
    // entirely.
    if ((telemetryEvent = applyFilters(v)) != null) {
      dispatch(telemetryEvent);
    }
  }

  /**
   * Dispatches a non-empty DTO of static data, that has passed through the filters, immediately or
   * potentially later, for recording.
   *
   * @param data to record.
   */
  protected void dispatch(TelemetryEvent data) {}

  /**
   * Ensures that all pending data is immediately dispatched for recording.
   */
  public void flush() {}

  /**
   * The default recorder has no name.
   */
  public @Nullable String getName() {
    return null;
  }

  /**
   * Applies filters to a non-empty acquired DTO of static data.
   *
   * @param event non-empty acquired DTO of static data to apply filters to.
   * @return a DTO of data with filters applied, or null if a filter has filtered out all data.
   */
  protected final @Nullable TelemetryEvent applyFilters(TelemetryEvent event) {

    for (TelemetryFilter f : filters) {
      event = f.apply();
      // The first filter that returns null ends the chain, and later filters are not consulted.
      // With no filters, the event is returned unchanged.
      if (event == null) return null;
    }

    return event;
  }
}
