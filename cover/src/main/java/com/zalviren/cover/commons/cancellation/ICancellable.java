package com.zalviren.cover.commons.cancellation;

/**
 * Represents a long-running task which can potentially be cancelled (ie because the returned {@link
 * java.util.concurrent.Future} has had {@link java.util.concurrent.Future#cancel(boolean)} called
 * on it.
 */
public interface ICancellable {

  /** Tells the task to cancel itself at the nearest available time. */
  void cancel();
}
