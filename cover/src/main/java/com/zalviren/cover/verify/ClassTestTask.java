/*
 * Wraps one test class, and optionally one method, for a run on an isolated runner. Both runAsync
 * and call start the run and return its future without waiting for it.
 */
package com.zalviren.cover.verify;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

/** Encapsulates the task of running a test */
public final class ClassTestTask implements Callable {
  private String className;
  @Nullable private String methodName;

  private IsolatedTestRunner runner;

  private ClassTestTask(
      String className,
      @Nullable String methodName,
      IsolatedTestRunner runner) {
    this.className = className;
    this.methodName = methodName;
    this.runner = runner;
  }

  public static ClassTestTask create(
      String className,
      IsolatedTestRunner runner) {
    // Every task built by this factory passes a null method name to the runner.
    return new ClassTestTask(className, null, runner);
  }

  /**
   * Asynchronously run the test.
   */
  public final CompletableFuture<List<Throwable>> runAsync() {
    return this.runner.runTest(this.className, this.methodName);
  }

  /**
   * Asynchronously run the tests.
   */
  @Override
  public final Object call() {
    return this.runAsync();
  }
}
