package com.zalviren.cover.commons.system;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Supplier;

/**
 * Fault points are driven by system properties named "com.zalviren.inject." followed by the point
 * name.
 */
public final class FaultInjection {

  public static final class Trigger<E extends Throwable> {

    private final String name;
    private final Queue<Supplier<E>> actions;

    private Trigger(String name, Queue<Supplier<E>> actions) {
      this.name = name;
      this.actions = actions;
    }

    /** Checks whether the fault injection point of this trigger is enabled. */
    public final void inject() {
      isEnabled(name);
    }
  }

  public static final class Builder<E extends Throwable> {
    private final String name;
    private final Queue<Supplier<E>> suppliers = new ArrayDeque<>();

    private Builder(String name) {
      this.name = name;
    }

    public final Builder<E> withException(Supplier<E> supplier) {
      suppliers.add(supplier);
      return this;
    }

    public final Trigger<E> build() {
      return new Trigger<>(name, suppliers);
    }

    /** Returns no throwable, typed as whatever throwable the caller expects. */
    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    private static <T extends Throwable> T noThrowable() throws T {
      return null;
    }

    /** Runs a {@link Runnable} and returns no throwable. */
    private static <T extends Throwable> T runQuietly(Runnable runnable) {
      runnable.run();
      return null;
    }
  }

  /**
   * Create a builder for {@link FaultInjection} that will eventually lead to a trigger that can be
   * registered in the code where a certain exception of type E is required.
   */
  public static <E extends Throwable> Builder<E> builder(String name) {
    return new Builder<>(name);
  }

  /**
   * A fault injection point where the exception that the given supplier makes is thrown when the
   * point is enabled.
   */
  public static <E extends Throwable> void trigger(String name, Supplier<E> fault) throws E {
    if (isEnabled(name)) {
      throw fault.get();
    }
  }

  /** A fault injection point where the given action runs when the point is enabled. */
  public static void trigger(String name, Runnable fault) {
    if (isEnabled(name)) {
      fault.run();
    }
  }

  /** A fault injection point that marks a place in the code and injects nothing. */
  public static void trigger(String name) {
    isEnabled(name);
  }

  /**
   * See if the fault injection point with the given name is enabled for all invocations.
   *
   * @return {@code true} if the point is enabled - {@code false} otherwise
   */
  public static boolean isEnabled(String name) {
    // Boolean.getBoolean is true only for the value "true" in any case, so a numeric value that
    // sets a delay does not enable the point.
    return Boolean.getBoolean("com.zalviren.inject." + name);
  }

  /**
   * Reads the property for the given name: empty if unset or not a number, 0 for "true", else the
   * number.
   */
  private static Optional<Integer> readOverride(String name) {
    String override = System.getProperty("com.zalviren.inject." + name);
    if (override == null) {
      return Optional.empty();
    }
    // Matched case-sensitively: "TRUE" fails the number parse below and counts as unset.
    if ("true".equals(override)) {
      return Optional.of(0);
    }
    try {
      return Optional.of(Integer.parseInt(override));
    } catch (NumberFormatException ignored) {
      return Optional.empty();
    }
  }

  /**
   * Delay the running thread if the fault injection point with the given name is set. The delay is
   * the configured number of milliseconds, or the given duration when that number is not positive.
   */
  public static void delayIfInjected(String name, Duration showDuration) {
    Optional<Integer> faultyDelay = readOverride(name);
    if (!faultyDelay.isPresent()) return;
    // Examples: "250" delays 250 ms; "true", "0" or "-5" fall back to showDuration.
    long remainder = faultyDelay.get() > 0 ? faultyDelay.get() : showDuration.toMillis();
    // An interrupt only cuts one sleep short. The loop sleeps again for the time left, so the full
    // delay always elapses; e.g. 300 ms interrupted after 100 ms sleeps another 200 ms.
    for (long start = System.currentTimeMillis(); remainder > 0; ) {
      try {
        Thread.sleep(remainder);
      } catch (InterruptedException ignored) {
      }
      long current = System.currentTimeMillis();
      remainder -= current - start;
      start = current;
    }
  }
}
