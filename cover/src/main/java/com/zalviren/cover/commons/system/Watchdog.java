package com.zalviren.cover.commons.system;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/*
   Static access point to an optionally installed WatchdogTimer.

   Call run() to wrap a computation, then call reset() when progress is made. Without an installed
   timer, tasks run directly and resets have no effect.
*/
public abstract class Watchdog {

  private static Optional<WatchdogTimer> watchdogTimer = Optional.empty();

  public static void reset(Duration duration) {
    watchdogTimer.ifPresent(timer -> timer.reset(duration));
  }

  public static void reset() {
    watchdogTimer.ifPresent(WatchdogTimer::reset);
  }

  /**
   * Resets the timer, less the given delta.
   */
  public static void resetMinus(Duration delta) {
    watchdogTimer.ifPresent(timer -> timer.resetMinus(delta));
  }

  public static <R> R run(Duration duration, Callable<R> task) {
    // Read the field once so the presence check and get() see the same Optional even if a timer is
    // installed meanwhile.
    Optional<WatchdogTimer> timer = watchdogTimer;
    if(timer.isPresent()) {
      return timer.get().run(duration, task);
    }
    // Without a timer the task runs on the calling thread. Errors and runtime exceptions pass
    // through unchanged, and checked ones are wrapped in RuntimeException.
    try {
      return task.call();
    } catch (Error | RuntimeException e) {
      throw e;
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  public static void run(Duration duration, Runnable task) {
    // The wrapped Runnable yields null as its result.
    run(duration, Executors.callable(task));
  }

  /**
   * {@code true} if timer was set and has expired.
   */
  public static boolean expired() {
    // False whenever no timer is installed.
    return watchdogTimer.map(WatchdogTimer::expired).orElse(false);
   }

  public static synchronized void setWatchdogTimer(WatchdogTimer watchdogTimer) {
    // Asserts run only with -ea. Otherwise a second call replaces the first timer.
    assert !Watchdog.watchdogTimer.isPresent() : "a WatchdogTimer should only be installed once";
    Watchdog.watchdogTimer = Optional.of(watchdogTimer);
  }

  /**
   * Timer implementation installed via {@link Watchdog#setWatchdogTimer}.
   */
  public interface WatchdogTimer {
    void reset();

    void reset(Duration duration);

    void resetMinus(Duration delta);

    <R> R run(Duration duration, Callable<R> task);

    boolean expired();
  }
}
