/*
 * Drives one generation run: it optionally starts an analyzer service, groups the target methods
 * by class, opens one analysis engine and analyzes each class in turn, reporting progress and
 * timings to a composite listener. When groups exist, onFinishGeneration then reports either
 * success or a message for the thrown problem. The analyzer service is shut down in the outermost
 * finally on every exit path, including the early return.
 */
package com.zalviren.cover.generation.text;

import com.zalviren.analysis.AnalysisBackend;
import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisEngineBuilder;
import com.zalviren.cover.analysis.AnalysisResultSpliterator;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.timer.SnapshotTimeSeries;
import com.zalviren.cover.commons.timer.Timing;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.generation.CompositeListener;
import com.zalviren.cover.generation.SessionContext;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.logging.PhaseTracker;
import com.zalviren.cover.logging.LogFiles;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.service.RemoteServiceLauncher;
import com.zalviren.cover.service.analyzer.ClassAnalyzer;
import com.zalviren.cover.service.analyzer.AnalyzerApi;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.SneakyThrows;

import org.slf4j.Logger;

public class TestGenerator implements ServiceDriver {
  private static final Logger logger = LoggerFactory.getLogger(TestGenerator.class);

  private static final Duration timeout = Duration.ofHours(1);
  private final AnalysisRunner context;

  public TestGenerator(AnalysisRunner context) {
    this.context = context;
  }

  @Override
  @SneakyThrows
  public final void run(
      SessionContext session,
      AnalysisBackend backend,
      List<MethodIdentifier> targets,
      CompositeListener listener,
      Supplier<Boolean> shutdownIndicator,
      LogFiles reporter,
      AnalyzerServiceHolder analyzerService) {
    PhaseTracker.setPhase(Phase.CREATING_PHASE);
    // Declared outside both try blocks so the outer finally can shut the service down even if a
    // later step throws. It stays null when the service is disabled.
    RemoteServiceLauncher analyzerHandle = null;

    try {
      // Times the whole run against the registry's total timer. Try-with-resources closes the
      // timer before the catch block runs, so failure reporting is not timed.
      try (Timing resources = new Timing(context.getMetrics().registry.getTotalTimer())) {
        if (session.isAnalyzerServiceEnabled()) {
          analyzerHandle = analyzerService.startService(timeout);
        }
        listener.onBeginGeneration(targets);

        final Map<String, List<MethodIdentifier>> groups =
            context.prepareMethodGroups(targets, listener, reporter);
        // Returning here skips onFinishGeneration, and no analysis session is ever created.
        if (groups.isEmpty()) {
          return;
        }

        final ClassAnalyzer analysisListener = new AnalyzerAdapter(backend);
        // The handle may still be null here when the service is disabled, and the enabled flag is
        // passed alongside it.
        final AnalyzerApi analyzerContext =
            context.runServiceAnalysis(
                analyzerHandle, session.isAnalyzerServiceEnabled(), analysisListener);
        final AnalysisEngineBuilder analysisFactory =
            AnalysisRunner.createAnalysis(analyzerContext, session);
        try (AnalysisEngine analysis = analysisFactory.build()) {
          for (Map.Entry<String, List<MethodIdentifier>> entry : groups.entrySet()) {
            // Shutdown is checked before each class. Once it is set, remaining classes are
            // skipped, but the loop still ends normally and success is reported.
            if (!shutdownIndicator.get()) {
              final String className = entry.getKey();
              final List<MethodIdentifier> methodsInClass = entry.getValue();
              try {
                // The shared engine is wrapped in a delegate whose close does nothing, so closing
                // what the supplier returns leaves the engine open for later classes.
                context.analyzeClass(() -> new AnalysisDelegate(analysis), className, methodsInClass);
              } finally {
                // Runs in finally so a class's timings are reported even when its analysis throws,
                // before the exception reaches the catch below.
                listener.onTimings(
                    new MethodGroup(methodsInClass),
                    Collections.singletonList(new SnapshotTimeSeries(context.getMetrics().registry)));
              }
            }
          }
        }

        listener.onFinishGeneration(Optional.empty());
      } catch (Throwable problem) {
        listener.onFinishGeneration(
            Optional.of(
                problem instanceof BaseException
                    ? ((BaseException) problem).getBaseMessage()
                    : new UnexpectedMessage("", problem)));
        throw problem;
      }
    } finally {
      if (analyzerHandle != null) {
        analyzerHandle.shutdown();
      }
    }
  }

  private static final class AnalysisDelegate implements AnalysisEngine {

    private final AnalysisEngine analysis;

    public AnalysisDelegate(AnalysisEngine analysis) {
      this.analysis = analysis;
    }

    @Override
    public final AnalysisResultSpliterator analyze(MethodsUnderTest request) {
      return this.analysis.analyze(request);
    }

    @Override
    public final Configuration getConfiguration() {
      return this.analysis.getConfiguration();
    }

    @Override
    public final void close() {
      // The wrapped session is closed by its owner
    }
  }
}
