/*
 * Adapts an Apache Commons StopWatch to the Timer interface so that stop suspends the watch rather
 * than ending it. Repeated start/stop pairs therefore add up to one running total, which
 * getNanoTime reads.
 */
package com.zalviren.cover.commons.timer;

import com.zalviren.cover.logging.LoggerFactory;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

/**
 * A simple StopWatch like Timer.
 */
public class SimpleTimer implements Timer {

  private static final Logger logger = LoggerFactory.getLogger(SimpleTimer.class);

  private final StopWatch stopWatch;

  public SimpleTimer() {
    stopWatch = new StopWatch();
  }

  public SimpleTimer(String id) {
    stopWatch = new StopWatch(id);
  }

  public SimpleTimer(StopWatch stopWatch) {
    this.stopWatch = stopWatch;
  }

  /**
   * Start or resume timer. Does nothing if the timer is already running.
   */
  @Override
  public void start() {
    try {
      // Resume after a suspend, otherwise start when not running. A running watch matches neither
      // branch, and any transition StopWatch rejects is only logged.
      if (stopWatch.isSuspended()) {
        stopWatch.resume();
      } else if (stopWatch.isStopped()) {
        stopWatch.start();
      }
    } catch (IllegalStateException ignore) {
      logger.trace("Illegal order of StopWatch start: {}", stopWatch.getMessage());
    }
  }

  /**
   * Suspend timer.
   */
  @Override
  public void stop() {
    try {
      // Suspending a watch that is not running throws, so stop called twice or before start is
      // absorbed and logged at trace level.
      stopWatch.suspend();
    } catch (IllegalStateException ignore) {
      logger.trace("Illegal order of StopWatch stop: {}", stopWatch.getMessage());
    }
  }

  @Override
  public long getTotalDurationNano() {
    return stopWatch.getNanoTime();
  }
}
