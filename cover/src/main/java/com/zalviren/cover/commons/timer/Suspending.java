package com.zalviren.cover.commons.timer;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Suspend timer from start from within a AutoClosable context.
 *
 * Like {@link Timing} but inverts close method, by calling stop on
 * start and start on close.
 *
 * Ex.
 * <pre>
 * {@code
 * try(Suspending s = new Suspending(timer)) {
 *   // block not timed
 * }
 * // timing continues
 * }
 * </pre>
 */
public class Suspending implements AutoCloseable {

  private final Timer timer;

  /**
   * The wrapped StopWatch is shared, so suspending here affects its owner.
   */
  public Suspending(StopWatch stopWatch) {
    this.timer = new SimpleTimer(stopWatch);
    timer.stop();
  }

  public Suspending(Timer timer) {
    this.timer = timer;
    timer.stop();
  }

  @Override
  public void close() {
    timer.start();
  }
}
