package com.zalviren.cover.analytics.telemetry;

import com.zalviren.cover.analytics.entity.TelemetryEvent;

import javax.annotation.Nullable;

/** A telemetry filter can apply to transform the telemetry data before it is recorded. */
public interface TelemetryFilter {

  /**
   * Filters, transforms or returns a custom telemetry event.
   *
   * @return a telemetry event, or null if the data is filtered out.
   */
  @Nullable
  TelemetryEvent apply();
}
