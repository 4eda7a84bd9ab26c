package com.zalviren.cover.commons.system;

import java.util.concurrent.CancellationException;

/**
 * Cancellation points of long-running work: the work is cancelled by interrupting its thread, and
 * stops at its next cancellation point.
 */
public final class Cancellation {

  private Cancellation() {}

  /**
   * Throws a {@link CancellationException} when the current thread has been interrupted; the
   * interrupt flag stays set for the code that handles the cancellation.
   */
  public static void check() {
    if (Thread.currentThread().isInterrupted()) {
      throw new CancellationException("The work was cancelled");
    }
  }
}
