package com.zalviren.cover.analytics.api;

import com.zalviren.cover.analytics.entity.TelemetryEvent;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A handler for telemetry events. Concrete Telemetry classes override {@link
 * #transmit(TelemetryEvent)}, while the preferred interface for users is {@link
 * #submit(TelemetryEvent)}, which runs the registered {@link TelemetryProcessor}s on a {@link
 * TelemetryEvent} before transmitting it.
 */
public abstract class Telemetry implements AutoCloseable {
  // A telemetry instance that discards every event.
  public static final Telemetry NULL_TELEMETRY =
      new Telemetry() {
        // Only transmit is overridden, so submit still runs any processors added to this shared
        // instance.
        @Override
        public void transmit(TelemetryEvent event) {}

        @Override
        public void close() throws Exception {}
      };

  /**
   * Starts as NULL_TELEMETRY, so events can be submitted before any setup. The field is neither
   * volatile nor synchronized.
   */
  private static Telemetry defaultInstance = NULL_TELEMETRY;

  public static void setDefault(Telemetry analyticsInstance) {
    // Replaces the instance without closing the previous one.
    defaultInstance = analyticsInstance;
  }

  public static Telemetry getDefault() {
    return defaultInstance;
  }

  /**
   * Processors run in insertion order. The list is a plain ArrayList with no synchronization.
   */
  protected List<TelemetryProcessor> processors = new ArrayList<>();

  /**
   * Submits the given {@link TelemetryEvent}. The event is processed by the registered {@link
   * TelemetryProcessor}s and, unless a processor discards it, transmitted via the {@link
   * #transmit(TelemetryEvent)} method.
   *
   * @param event The telemetry event to submit.
   */
  public void submit(TelemetryEvent event) {
    // A null result means a processor dropped the event, so nothing is transmitted.
    TelemetryEvent processedEvent = processEvent(event);
    if (processedEvent != null) {
      transmit(processedEvent);
    }
  }

  /**
   * Transmits the given {@link TelemetryEvent}.
   *
   * <p>Note This default implementation is a no-op.
   *
   * @param event A telemetry event to transmit.
   */
  protected void transmit(TelemetryEvent event) {}

  /**
   * Adds the given custom {@link TelemetryProcessor} for processing {@link TelemetryEvent}
   * submissions before they are transmitted.
   *
   * <p>Note: If the same processor is passed in twice, it will be invoked twice for each event.
   *
   * @param processor The processor to register. Cannot be null.
   */
  public void addTelemetryProcessor(TelemetryProcessor processor) {
    processors.add(processor);
  }

  /**
   * Calls {@link TelemetryProcessor#process} for each of the processors registered using {@link
   * #addTelemetryProcessor(TelemetryProcessor)}, transforming the event through the chain. If a
   * processor returns null, then processing stops and the method will also return null.
   *
   * @param event The {@link TelemetryEvent} to process. Cannot be null.
   * @return The result of processing through the chain, or null.
   */
  @Nullable
  protected TelemetryEvent processEvent(TelemetryEvent event) {
    for (TelemetryProcessor processor : processors) {
      // Each processor receives the previous processor's output. A single null ends the chain, so
      // later processors never see the event.
      event = processor.process(event);
      if (event == null) {
        return null;
      }
    }
    return event;
  }

  /**
   * Enables telemetry.
   *
   * <p>Note This default implementation is a no-op.
   */
  public void enable() {}

  /**
   * Get the distinct ID to use.
   *
   * @return The distinct ID or null.
   */
  @Nullable
  public String getDistinctId() {
    // Subclasses supply an ID; by default there is none.
    return null;
  }
}
