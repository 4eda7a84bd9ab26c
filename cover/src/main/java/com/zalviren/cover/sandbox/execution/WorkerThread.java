package com.zalviren.cover.sandbox.execution;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The thread on which user code runs, with the user's class loader as context class loader. The
 * sandbox policy applies to user code on these threads.
 */
public final class WorkerThread extends Thread {

  /** The one worker of the calls that are made through {@link #callWorkerThread}. */
  private static final ExecutorService WORKER =
      Executors.newSingleThreadExecutor(WorkerThread::new);

  /** How long a timed-out call may wait for class loading to end before it is stopped. */
  private static volatile long classLoaderLockTimeoutMillis = 60_000L;

  /** Set when a timed-out call stops this worker. */
  volatile boolean stopping;

  WorkerThread(Runnable runnable) {
    super(runnable, "user-code-worker");
    setDaemon(true);
  }

  public static void setClassLoaderLockTimeoutMillis(long timeoutMillis) {
    classLoaderLockTimeoutMillis = timeoutMillis;
  }

  static long getClassLoaderLockTimeoutMillis() {
    return classLoaderLockTimeoutMillis;
  }

  /** Whether the current thread is a worker that is being stopped. */
  static boolean isStopping() {
    return Thread.currentThread() instanceof WorkerThread
        && ((WorkerThread) Thread.currentThread()).stopping;
  }

  /**
   * Runs the action on the worker thread with the class loader as its context class loader and
   * waits for it. What the action throws is thrown here: unchecked as it is, checked wrapped in
   * an {@link IllegalStateException}.
   */
  public static <T> T callWorkerThread(ClassLoader classLoader, Callable<T> action) {
    if (Thread.currentThread() instanceof WorkerThread) {
      try {
        return callWith(classLoader, action);
      } catch (Exception e) {
        throw rethrow(e);
      }
    }
    Future<T> result = WORKER.submit(() -> callWith(classLoader, action));
    try {
      return result.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    } catch (ExecutionException e) {
      throw rethrow(e.getCause());
    }
  }

  static RuntimeException rethrow(Throwable cause) {
    if (cause instanceof RuntimeException) {
      throw (RuntimeException) cause;
    }
    if (cause instanceof Error) {
      throw (Error) cause;
    }
    return new IllegalStateException(cause);
  }

  private static <T> T callWith(ClassLoader classLoader, Callable<T> action) throws Exception {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(classLoader);
    try {
      return action.call();
    } finally {
      thread.setContextClassLoader(previous);
    }
  }
}
