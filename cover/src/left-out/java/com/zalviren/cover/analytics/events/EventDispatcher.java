package com.zalviren.cover.analytics.events;

import com.zalviren.cover.analytics.entity.TelemetryEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Base event dispatcher. Passes an event through the registered event suppliers in turn. If any
 * supplier yields no event, nothing is handled; otherwise the event of the last supplier (or the
 * given event when there are no suppliers) is handled.
 */
public abstract class EventDispatcher implements AutoCloseable {

  private static EventDispatcher noOpInstance;

  /**
   * Starts as the no-op dispatcher, so getInstance returns a dispatcher even before setInstance
   * runs.
   */
  private static EventDispatcher instance =
      noOpInstance =
          new EventDispatcher() {
            @Override
            public final void handleEvent(TelemetryEvent event) {}

            @Override
            public final void close() {}
          };

  public static void setInstance(
      final com.zalviren.cover.service.analytics.dispatch.ServiceEventDispatcher newInstance) {
    instance = newInstance;
  }

  public static EventDispatcher getInstance() {
    return instance;
  }

  /** Suppliers queried in order when an event is dispatched. */
  private List<EventSupplier> listeners = new ArrayList<>();

  public final void dispatch(TelemetryEvent event) {
    TelemetryEvent outEvent = event;
    for (EventSupplier listener : listeners) {
      // Each supplier's event replaces the previous one, so once any supplier is registered the
      // passed-in event itself is never handled.
      outEvent = listener.getEvent();
      if (outEvent == null) {
        // A null from one supplier drops the event, and the remaining suppliers are not queried.
        break;
      }
    }
    if (outEvent != null) {
      handleEvent(outEvent);
    }
  }

  /**
   * Whatever shall happen with supplied events.
   */
  protected void handleEvent(TelemetryEvent event) {}
}
