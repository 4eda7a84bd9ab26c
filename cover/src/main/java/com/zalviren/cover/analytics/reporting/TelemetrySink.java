package com.zalviren.cover.analytics.reporting;

import com.zalviren.cover.analytics.entity.TelemetryEvent;

import javax.annotation.Nullable;

/**
 * Where the program's telemetry events go. {@link #OFFLINE} drops them, for runs that must not
 * reach any server.
 */
public abstract class TelemetrySink implements AutoCloseable {
  /** Drops every event. */
  public static final TelemetrySink OFFLINE = new TelemetrySink() {
    @Override
    public void send(TelemetryEvent event) {}
  };

  public abstract void send(TelemetryEvent event);

  /** The event as it is sent on; unchanged unless a sink renames or drops tags. */
  protected TelemetryEvent translate(TelemetryEvent event) {
    return event;
  }

  /** The session the events are sent under, or null when there is none. */
  @Nullable
  public String getSessionId() {
    return null;
  }

  @Override
  public void close() {}
}
