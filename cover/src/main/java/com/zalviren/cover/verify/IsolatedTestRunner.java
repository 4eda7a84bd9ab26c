/*
 * Runs test classes from a given class loader through a framework-specific runner, starting each
 * call on its own single daemon-thread executor. Without a test framework there is no runner, and
 * every test comes back with an empty error list. Closing releases the class loader when it is
 * closeable.
 */
package com.zalviren.cover.verify;

import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.runner.Runner;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.sandbox.execution.DaemonThread;

import java.net.URLClassLoader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.MDC;

public class IsolatedTestRunner implements AutoCloseable {
  private static final Logger logger = LoggerFactory.getLogger(IsolatedTestRunner.class);
  private ClassLoader classLoader;
  private Runner testExecutor;

  /**
   * Private constructor that allows the testExecutor to be set directly.
   */
  private IsolatedTestRunner(ClassLoader loader, Runner testExecutor) {
    this.classLoader = loader;
    this.testExecutor = testExecutor;
  }

  public IsolatedTestRunner(URLClassLoader classLoader, TestFrameworkSetting testFramework) {
    // A null framework leaves the runner null; otherwise the framework builds a runner bound to
    // this same class loader.
    this(
        classLoader,
        Optional.ofNullable(testFramework)
            .map(
                framework ->
                    com.zalviren.tir2jdt.testframework.TestFramework.create(framework, null)
                        .getRunner(classLoader))
            .orElse(null));
  }

  /**
   * Run the given test asynchronously, returning any errors
   *
   * @param className Name of the test to run
   * @return a collection of errors, which will be empty if the test ran successfully
   */
  public final CompletableFuture<List<Throwable>> runTest(
      String className,
      @Nullable String methodName) {
    if (this.testExecutor == null) {
      return CompletableFuture.completedFuture(Collections.emptyList());
    } else {
      ExecutorService executor =
          Executors.newSingleThreadExecutor(DaemonThread::factory);
      try {
        // The class is loaded on the caller's thread, so a missing class returns at once as a
        // completed future holding the ClassNotFoundException.
        final Class<?> clazz = classLoader.loadClass(className);
        // The logging context is copied here and installed on the worker thread, so the test's log
        // lines keep the caller's context.
        final Map<String, String> context = MDC.getCopyOfContextMap();
        return CompletableFuture.supplyAsync(
            () -> {
              if (context != null) {
                MDC.setContextMap(context);
              }
              // The worker's context class loader is set to the isolated loader before the test
              // runs.
              Thread.currentThread().setContextClassLoader(classLoader);
              return this.testExecutor.runTest(clazz, methodName);
            },
            executor);
      } catch (ClassNotFoundException exception) {
        return CompletableFuture.completedFuture(Collections.singletonList(exception));
      } finally {
        // Shutdown still lets the task already submitted finish; it only refuses new work so the
        // thread can end afterwards.
        executor.shutdown();
      }
    }
  }

  @Override
  public void close() throws Exception {
    if (classLoader instanceof AutoCloseable) {
      ((AutoCloseable) classLoader).close();
    }
  }
}
