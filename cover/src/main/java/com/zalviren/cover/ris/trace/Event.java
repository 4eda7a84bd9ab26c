package com.zalviren.cover.ris.trace;

import java.util.Objects;

import javax.annotation.Nullable;

/** Representation of a RIS tape invocation */
public abstract class Event implements Comparable {
  /** Event execution starting index in the eventLog */
  int start;

  /** Event execution ending index in the eventLog */
  int end;

  /** Depth in the execution tree */
  int depth;

  /**
   * Thread identifier, each invocation belongs to a single thread.
   */
  public final int threadId;

  /** An increasing counter */
  public final long sequence;

  /** The result value, data type may vary */
  @Nullable public TraceElement result;

  Event(
      int start,
      int end,
      int depth,
      int threadId,
      long sequence,
      @Nullable TraceElement result) {
    this.start = start;
    this.depth = depth;
    this.end = end;
    this.threadId = threadId;
    this.sequence = sequence;
    this.result = result;
  }

  public final int getStart() {
    return this.start;
  }

  public final int getEnd() {
    return this.end;
  }

  /**
   * Check if the result is void
   *
   * @return 'true' if the result is void.
   */
  public final boolean isVoid() {
    // A null result means void.
    return this.result == null;
  }

  /**
   * Check if the event is contained by another event
   *
   * @param other to be checked for containment
   * @return 'true' if contained
   */
  public final boolean contains(Event other) {
    // Strict at the start, inclusive at the end. With start=2 and end=5, events starting at 3, 4
    // or 5 are contained, and one starting at 2 is not.
    return start < other.start && other.start <= end;
  }

  @Override
  public boolean equals(Object obj) {
    // Identity is thread id plus sequence. The other fields are ignored, and hashCode uses the
    // same two fields.
    if (!(obj instanceof InvocationRecord)) {
      return false;
    }

    return ((InvocationRecord) obj).threadId == this.threadId
        && ((InvocationRecord) obj).sequence == this.sequence;
  }

  @Override
  public int hashCode() {
    return Objects.hash(threadId, sequence);
  }

  /**
   * Compares Event instances by their starting index.
   *
   * @param that Event to compare with
   * @return a negative value if this event starts first, 0 if both start at the same index, a
   *     positive value otherwise
   */
  @Override
  public int compareTo(Object that) {
    // Orders by start index only.
    return this.start - ((Event) that).start;
  }
}
