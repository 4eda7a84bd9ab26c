package com.zalviren.cover.verify;

import com.zalviren.cover.logging.LoggerFactory;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/** The result of running a test */
public class TestRunResult {
  private static final Logger logger = LoggerFactory.getLogger(TestRunResult.class);
  /**
   * True if the test was run successfully: no failures and no timeout.
   */
  public final boolean succeeded;
  /** Collection of exceptions thrown by tests */
  public final List<Throwable> failures;
  /** Tasks that failed or timed out */
  private List<ClassTestTask> futures;

  /**
   * Result when the test was successfully run.
   */
  public TestRunResult() {
    this(Collections.emptyList(), Collections.emptyList());
  }

  /**
   * If not completed then includes the exceptions thrown.
   */
  private TestRunResult(List<ClassTestTask> finishedTasks, List<Throwable> failures) {
    // Success is decided by the task list, not by failures; only the no-argument constructor
    // passes an empty list.
    this.succeeded = finishedTasks.isEmpty();
    this.futures = finishedTasks;
    this.failures = failures;
  }

  /** Result for a task that failed or timed out */
  private TestRunResult(ClassTestTask task, List<Throwable> failures) {
    this(Collections.singletonList(task), failures);
  }

  /**
   * @param testRunTask The test to run
   * @param testTimeout The timeout
   */
  public static TestRunResult runWithTimeout(ClassTestTask testRunTask, Duration testTimeout) {
    // Null, zero and sub-millisecond durations are rejected, since toMillis truncates. For
    // example, 500 microseconds becomes 0.
    if (testTimeout == null || testTimeout.toMillis() <= 0) {
      throw new IllegalArgumentException("Execution timeout must be non-null and positive");
    }
    CompletableFuture<List<Throwable>> futureResult = testRunTask.runAsync();

    try {
      List<Throwable> result = futureResult.get(testTimeout.toMillis(), TimeUnit.MILLISECONDS);
      result.stream().forEach(failure -> {});
      boolean finished = result.isEmpty();
      if (finished) {
        // An empty error list from the runner counts as success.
        return new TestRunResult();
      } else {
        return new TestRunResult(testRunTask, result);
      }
    } catch (TimeoutException e) {
      // Cancelling a CompletableFuture does not interrupt its thread, so the test may keep running
      // on its daemon worker.
      futureResult.cancel(true);
      // A timeout is reported as one TimeoutException failure.
      return new TestRunResult(testRunTask, Collections.singletonList(e));
    } catch (InterruptedException | ExecutionException e) {
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      e.getMessage();
      return new TestRunResult(
          testRunTask, Collections.singletonList(e instanceof ExecutionException ? e.getCause() : e));
    }
  }
}
