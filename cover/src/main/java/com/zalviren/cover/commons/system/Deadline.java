package com.zalviren.cover.commons.system;

/**
 * A point in time by which a piece of work must be done; work that checks it past that point
 * stops with a {@link TimeLimitException}.
 */
public final class Deadline {
  private final long end;

  /** The deadline the given number of milliseconds from now. */
  public Deadline(final long millis) {
    this.end = System.currentTimeMillis() + millis;
  }
}
