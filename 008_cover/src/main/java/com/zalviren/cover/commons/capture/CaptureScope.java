package com.zalviren.cover.commons.capture;

import javax.annotation.Nullable;

/**
 * Makes a capture context the current one of the thread until the scope is closed; the one current
 * before is current again after.
 */
public final class CaptureScope implements AutoCloseable {

  private static final ThreadLocal<CaptureContext> CURRENT = new ThreadLocal<>();

  @Nullable private final CaptureContext previous;

  public CaptureScope(final CaptureContext context) {
    this.previous = CURRENT.get();
    CURRENT.set(context);
  }

  /** The context of the innermost open scope of the thread; null outside any scope. */
  @Nullable
  public static CaptureContext current() {
    return CURRENT.get();
  }

  @Override
  public void close() {
    CURRENT.set(previous);
  }
}
