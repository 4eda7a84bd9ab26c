package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.agent.ThreadStoppingAndExceptionHandlingRuntime;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.TimeoutInArrangeOrActSectionMessage;
import com.zalviren.fuzztest.shared.ClassLoadingCriticalSection;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a task that calls user code on a worker thread of its own, for at most the given time. A
 * task that takes longer is stopped (once no class is being loaded) and the call ends with a
 * {@link TimeoutInArrangeOrActSectionMessage}: its worker is interrupted, and the code under test
 * that it runs, as the agent instruments it, ends with a {@link ThreadDeath} at its next back jump
 * or catch block, so a loop that never ends is stopped too.
 */
@DoesNotCallUserCode
public final class SafeTimedExecutor {
  private SafeTimedExecutor() {}

  public static <T> T run(
      long timeoutMillis,
      Callable<T> task,
      SafeExecutor.ErrorHandler<T> errorHandler,
      T fallback) {
    final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
    final FutureTask<T> future = new FutureTask<>(task);
    final WorkerThread worker = new WorkerThread(future);
    worker.setContextClassLoader(contextLoader);
    worker.start();
    try {
      return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      stop(future, worker);
      throw new BaseException(
          new TimeoutInArrangeOrActSectionMessage(Duration.ofMillis(timeoutMillis).toString()));
    } catch (InterruptedException e) {
      stop(future, worker);
      Thread.currentThread().interrupt();
      return errorHandler.run(e, fallback);
    } catch (ExecutionException e) {
      return errorHandler.run(e.getCause(), fallback);
    }
  }

  private static void stop(FutureTask<?> future, WorkerThread worker) {
    worker.stopping = true;
    ThreadStoppingAndExceptionHandlingRuntime.setThreadStoppingPredicate(WorkerThread::isStopping);
    boolean locked = false;
    try {
      locked = ClassLoadingCriticalSection.tryAcquireExclusiveClassLoadingLock(
          WorkerThread.getClassLoaderLockTimeoutMillis());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    try {
      future.cancel(true);
    } finally {
      if (locked) {
        ClassLoadingCriticalSection.releaseExclusiveClassLoadingLock();
      }
    }
  }
}
