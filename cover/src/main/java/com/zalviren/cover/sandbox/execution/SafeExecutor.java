package com.zalviren.cover.sandbox.execution;

import java.util.concurrent.Callable;

/**
 * Runs a task that may call user code: whatever it throws goes to an error handler, which decides
 * the result (for example a fallback value) or throws.
 */
@DoesNotCallUserCode
public final class SafeExecutor {
  private SafeExecutor() {}

  /** What to do with a throwable from a task: return a result or throw. */
  @FunctionalInterface
  public interface ErrorHandler<T> {
    T run(Throwable throwable, T fallback);
  }

  /**
   * @param task the task to run
   * @param errorHandler gets whatever the task throws, with the fallback
   * @param fallback the value the error handler may return
   */
  public static <T> T run(Callable<T> task, ErrorHandler<T> errorHandler, T fallback) {
    try {
      return task.call();
    } catch (Throwable throwable) {
      return errorHandler.run(throwable, fallback);
    }
  }
}
