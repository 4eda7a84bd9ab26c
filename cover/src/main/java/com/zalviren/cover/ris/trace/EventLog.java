package com.zalviren.cover.ris.trace;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.runtime.util.StringFormat;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * EventLog keeps the traced events by thread and maps each event to its caller index.
 */
public final class EventLog implements Iterable<Event> {
  private static final Logger logger = LoggerFactory.getLogger(EventLog.class);

  /**
   * Sorted collection of events by thread.
   */
  private final SortedMap<Integer, ThreadEvents> threads;

  /**
   * The map from each traced event to the index of its caller.
   */
  private final Map<Event, Long> callers;

  public EventLog() {
    this.threads = new TreeMap<>();
    this.callers = new LinkedHashMap<>();
  }

  /**
   * Add a new relation between the trace invocation return statement and its calling statement.
   *
   * @param event is a traced invocation
   * @param index is result of previous execution's index
   */
  public final void add(Event event, long index) {
    // Per-thread sets are created on first use.
    ThreadEvents invocations = threads.computeIfAbsent(event.threadId, ThreadEvents::new);
    if (invocations.events.contains(event)) {
      // An equal event is already recorded for this thread
      StringFormat.format("%d/%09d", new Object[] {event.threadId, event.sequence});
    }
    // Events and callers must stay in step: an event is in both or in neither.
    assert invocations.events.contains(event) == callers.containsKey(event) :
        "Expected the invocation should appear in both thread and caller, or in neither";
    // The TreeSet ignores an event with a sequence already present in its thread. callers.put then
    // keeps the old key and replaces its caller index.
    invocations.events.add(event);
    callers.put(event, index);
    assert invocationCount() == callers.size() :
        String.format("Expected invocations() == this.caller.size() but invocations() = %d and this.caller.size() = %d", invocationCount(), callers.size());
  }

  /**
   * Returns the caller index recorded for the event.
   *
   * @param event is a traced invocation
   */
  public final long getIndex(Event event) {
    // For an event never added, get returns null and unboxing throws NullPointerException.
    return callers.get(event);
  }

  @Override
  public final Iterator<Event> iterator() {
    // Threads in id order, then events in sequence order within each thread.
    return threads.values().stream().flatMap(value -> value.events.stream()).iterator();
  }

  public final int threadCount() {
    return threads.size();
  }

  public final int invocationCount() {
    // Recomputed on each call by summing over threads. add runs it in an assertion every time.
    return threads.values().stream().mapToInt(value -> value.events.size()).sum();
  }

  private static final class ThreadEvents {
    private int threadId;
    public final SortedSet<Event> events;

    private ThreadEvents(int threadId) {
      this.threadId = threadId;
      this.events = new TreeSet<>(ordering);
    }
  }

  /**
   * Orders events of one thread by their sequence counter, oldest first.
   */
  private static final Comparator<Event> ordering = (i1, i2) -> {
    // Compare threads
    assert i1.threadId == i2.threadId :
        String.format("Expected i1.tid == i2.tid but i1.tid = %d and i2.tid = %d", i1.threadId, i2.threadId);

    // Compare sequence counters
    if (i1.sequence == i2.sequence) {
      return 0;
    }

    return (i1.sequence < i2.sequence) ? -1 : 1;
  };
}
