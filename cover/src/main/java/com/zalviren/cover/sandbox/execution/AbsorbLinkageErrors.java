package com.zalviren.cover.sandbox.execution;

import java.util.concurrent.Callable;

/**
 * An error handler for code that links against user classes: a class that cannot be linked gives
 * the fallback; anything else is thrown as a {@link com.zalviren.cover.exception.BaseException}.
 */
public final class AbsorbLinkageErrors {
  private AbsorbLinkageErrors() {}

  public static <T> T run(Throwable throwable, T fallback) {
    if (throwable instanceof LinkageError) {
      return fallback;
    }
    return WrapThrowableInBaseException.run(throwable, fallback);
  }

  /** Runs the task, giving the fallback when it cannot link. */
  public static <T> T run(Callable<T> task, T fallback) {
    return SafeExecutor.run(task, AbsorbLinkageErrors::run, fallback);
  }
}
