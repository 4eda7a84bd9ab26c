package com.zalviren.cover.commons.timer;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Timer represented as an AutoCloseable.
 *
 * Ex.
 * <pre>
 * {@code
 * // timing starts on instantiation
 * try(Timing t = new Timing(timer)) {
 *   // timed block
 * }
 * }
 * </pre>
 */
public class Timing implements AutoCloseable {

  private final Timer timer;

  public Timing(StopWatch stopWatch) {
    this.timer = new SimpleTimer(stopWatch);
    // The shared StopWatch is resumed here, and closing suspends it for its owner.
    timer.start();
  }

  public Timing(Timer timer) {
    this.timer = timer;
    timer.start();
  }

  @Override
  public void close() {
    timer.stop();
  }
}
