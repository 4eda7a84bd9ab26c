package com.zalviren.cover.commons.timer;

/**
 * Timing and Suspending drive start and stop. SimpleTimer accumulates across pairs.
 */
public interface Timer {

  /**
   * Start or resume timer.
   */
  void start();

  /**
   * Stop or suspend timer.
   */
  void stop();

  /**
   * Get currently timed time in nano seconds.
   */
  long getTotalDurationNano();
}
