package com.zalviren.cover.analytics.events;

import com.zalviren.cover.analytics.entity.TelemetryEvent;

import javax.annotation.Nullable;

/**
 * Supplies a telemetry event, or null when there is none.
 */
public interface EventSupplier {
  /**
   * Null makes EventDispatcher.dispatch handle nothing for that call.
   */
  @Nullable
  TelemetryEvent getEvent();
}
