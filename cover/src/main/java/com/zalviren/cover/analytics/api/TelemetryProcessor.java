package com.zalviren.cover.analytics.api;

import com.zalviren.cover.analytics.entity.TelemetryEvent;

import javax.annotation.Nullable;

/**
 * User telemetry processors are applied to {@link TelemetryEvent}(s) in the order in which they are
 * added. This can be useful for counting events or transforming them for later transmission.
 */
public interface TelemetryProcessor {

  /**
   * Processes the given {@link TelemetryEvent}, invoked from {@link
   * Telemetry#submit(TelemetryEvent)}.
   *
   * @param event The event to process.
   * @return The same event, a transformed version, or null to stop processing. A null result is
   *     not transmitted.
   */
  @Nullable
  TelemetryEvent process(TelemetryEvent event);
}
