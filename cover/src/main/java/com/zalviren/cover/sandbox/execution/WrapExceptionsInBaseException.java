package com.zalviren.cover.sandbox.execution;

/**
 * An error handler that throws every exception as a {@link
 * com.zalviren.cover.exception.BaseException}; errors are thrown as they are.
 */
public final class WrapExceptionsInBaseException {
  private WrapExceptionsInBaseException() {}

  public static <T> T run(Throwable throwable, T fallback) {
    if (throwable instanceof Error) {
      throw (Error) throwable;
    }
    return WrapThrowableInBaseException.run(throwable, fallback);
  }
}
