package com.zalviren.cover.commons.system;

import java.util.concurrent.CancellationException;

/**
 * Points where a long computation stops when its thread has been cancelled: a cancelled task's
 * thread is interrupted ({@code Future.cancel(true)}).
 */
public final class Cancellation {

  private Cancellation() {
  }

  /** Throws a {@link CancellationException} if the current thread has been interrupted. */
  public static void check() {
    if (Thread.currentThread().isInterrupted()) {
      throw new CancellationException("Cancelled");
    }
  }

  /** Same as {@link #check()}. */
  public static void checkpoint() {
    check();
  }

  /** Same as {@link #check()}. */
  public static void checkAbort() {
    check();
  }
}
