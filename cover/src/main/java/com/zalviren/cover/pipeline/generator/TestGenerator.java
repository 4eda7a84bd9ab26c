package com.zalviren.cover.pipeline.generator;

import com.zalviren.combiner.settings.CombinerSettings;
import com.zalviren.cover.combination.CombinationConsumer;
import com.zalviren.cover.commons.cancellation.ICancellable;
import com.zalviren.cover.commons.context.ExecutionContext;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.generation.CompositeListener;
import com.zalviren.cover.generation.GenerationContext;
import com.zalviren.cover.generation.SessionContext;
import com.zalviren.cover.generation.text.AnalysisRunner;
import com.zalviren.cover.generation.text.AnalyzerServiceHolder;
import com.zalviren.cover.generation.text.PerNClassesServiceDriver;
import com.zalviren.cover.generation.text.ServiceDriver;
import com.zalviren.cover.logging.LogFiles;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

/**
 * Writes the tests of a session's methods: the service driver analyzes them class by class on the
 * runner's executor, and each change set that passes verification goes to the given consumer. With
 * the analyzer service the service is restarted per class as its settings say; without it one
 * analysis session serves all classes.
 */
public final class TestGenerator implements ICancellable {
  private final ExecutorService executor;
  private final SessionContext session;
  private final CompositeListener listeners;
  private final List<MethodIdentifier> methods;
  private final LogFiles logger;
  @Nullable private final CombinerSettings combinerSettings;
  private volatile boolean cancelled;
  @Nullable private volatile Future<?> running;

  /**
   * @param generationContext the host's build of the project, if there is one; the session's class
   *     path and output come from the session
   * @param context the execution context of the run
   */
  public TestGenerator(
      final ExecutorService executor,
      final SessionContext session,
      @Nullable final GenerationContext generationContext,
      final CompositeListener listeners,
      final List<MethodIdentifier> methods,
      final ExecutionContext context,
      final LogFiles logger,
      @Nullable final CombinerSettings combinerSettings) {
    this.executor = executor;
    this.session = session;
    this.listeners = listeners;
    this.methods = methods;
    this.logger = logger;
    this.combinerSettings = combinerSettings;
  }

  /** Writes the tests, handing each verified change set with its method group to the consumer. */
  @SneakyThrows
  public void generate(final CombinationConsumer changeSetHandler) {
    final AnalysisRunner runner = new AnalysisRunner(
        session, session.getAnalyzerService(), listeners, changeSetHandler, combinerSettings,
        () -> cancelled);
    final ServiceDriver driver = session.isAnalyzerServiceEnabled()
        ? new PerNClassesServiceDriver(runner)
        : new com.zalviren.cover.generation.text.TestGenerator(runner);
    final AnalyzerServiceHolder services = new AnalyzerServiceHolder(
        session.getCachedPath(), session.getOutputPath(), logger.getUserLog(), null, session);
    running = executor.submit(() -> driver.run(
        session, session.getAnalyzerService(), methods, listeners, () -> cancelled, logger, services));
    try {
      running.get();
    } catch (ExecutionException e) {
      throw e.getCause();
    }
  }

  @Override
  public void cancel() {
    cancelled = true;
    final Future<?> generation = running;
    if (generation != null) {
      generation.cancel(true);
    }
  }
}
