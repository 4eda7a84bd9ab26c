package com.zalviren.cover.commons.system;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Callable;

public abstract class WatchdogTimer {
  public interface WatchdogController {
    /**
     * Call to feed the watchdog.
     */
    void feed();

    /**
     * Extend the current timeout window by a given amount.
     *
     * @param duration amount to extend the timeout by
     */
    void extendTimeout(Duration duration);

    /**
     * Execute a block of code with the given timeout.
     *
     * @param runtimeMillis amount of time before watchdog should time out
     * @param block         code block to execute
     * @param <R>           type of block result
     * @return result of the block
     */
    <R> R callWithTimeout(Duration runtimeMillis, Callable<R> block);

    boolean hasExpired();
  }

  /**
   * Until install is called, feed and extendTimeout do nothing, hasExpired is false, and blocks
   * run directly without a timeout.
   */
  private static Optional<WatchdogController> watchdog = Optional.empty();

  public static void extendTimeout(Duration duration) {
    watchdog.ifPresent(watchdogImpl -> watchdogImpl.extendTimeout(duration));
  }

  public static void feed() {
    watchdog.ifPresent(watchdogImpl -> watchdogImpl.feed());
  }

  public static <R> R callWithTimeout(Duration durationInMilliseconds, Callable<R> block) {
    if (watchdog.isPresent()) {
      return watchdog.get().callWithTimeout(durationInMilliseconds, block);
    }

    // if no watchdog installed then fallback onto running block directly
    try {
      return block.call();
    } catch (Error | RuntimeException e) {
      // unchecked throwables propagate unchanged
      throw e;
    } catch (Throwable any) {
      // Checked throwables are wrapped because this method declares none; the original is kept as
      // the cause.
      throw new RuntimeException(any);
    }
  }

  public static boolean hasExpired() {
    return watchdog.map(watchdogImpl -> watchdogImpl.hasExpired()).orElse(false);
  }

  public static synchronized void install(WatchdogController impl) {
    // The assertion only runs with assertions enabled (-ea); otherwise a second install replaces
    // the first.
    assert !watchdog.isPresent() : "a WatchdogTimer should only be installed once";
    watchdog = Optional.of(impl);
  }
}
