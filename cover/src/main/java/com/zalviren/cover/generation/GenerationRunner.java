/*
 * Owns one thread pool and builds TestRunner instances that all submit work to it. Each runner
 * also gets a factory lambda that turns a class and its change set into a CombinationTask bound to
 * the given listener and session context.
 */
package com.zalviren.cover.generation;

import com.zalviren.combiner.engine.Combiner;
import com.zalviren.cover.analytics.reporting.TelemetrySink;
import com.zalviren.cover.combination.CombinationTask;
import com.zalviren.cover.commons.threading.ProcessorCount;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.LogFiles;
import com.zalviren.intellij.plugin.context.PluginContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** GenerationRunner creates TestRunner instances that share one executor for their threads. */
public class GenerationRunner {
  static {
    LoggerFactory.getLogger(GenerationRunner.class);
  }

  private final ExecutorService executor;

  /**
   * Core and maximum pool sizes are both the worker count; because the LinkedBlockingDeque is
   * unbounded, extra tasks wait in the queue rather than growing the pool.
   */
  public GenerationRunner() {
    // Core threads may time out, so no thread is kept alive: each idle thread ends after 60 seconds.
    executor =
        new ThreadPoolExecutor(
            ProcessorCount.workerCount(), ProcessorCount.workerCount(), 60L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>());
    ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
  }

  public final TestRunner createTask(
      SessionContext sessionContext,
      GenerationContext generationContext,
      TelemetrySink telemetryClient,
      PluginContext pluginContext,
      CompositeListener listener,
      LogFiles logSink) {
    // A new Combiner per created runner; the same instance is captured by the factory lambda and
    // passed to TestRunner, so all of that runner's combination tasks share it.
    final Combiner combiner = new Combiner(pluginContext);
    return new TestRunner(
        executor,
        sessionContext,
        generationContext,
        telemetryClient,
        (classInfo, changeSet)
            -> new CombinationTask(classInfo, changeSet, listener, sessionContext, combiner),
        listener,
        logSink,
        combiner);
  }
}
