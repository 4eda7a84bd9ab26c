package com.zalviren.cover.generation.text;

import com.zalviren.backend.AnalysisBackend;
import com.zalviren.cover.analysis.AnalysisFactory;
import com.zalviren.cover.analysis.AnalysisRequest;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.AnalysisSession;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.ClassInfo;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.resource.ClassloaderHandle;
import com.zalviren.cover.commons.resource.ResourceScope;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.generation.CompositeListener;
import com.zalviren.cover.generation.SessionContext;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.logging.PhaseTracker;
import com.zalviren.cover.logging.RunLogger;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.service.ResourceHandle;
import com.zalviren.cover.service.analyzer.AnalysisListener;
import com.zalviren.cover.service.analyzer.AnalyzerContext;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.SneakyThrows;

import org.slf4j.Logger;

/**
 * Drives test generation for the target methods. It groups them by class, analyzes each group in
 * one shared analysis session, and reports each class and the final outcome to the listener.
 */
public class TestGenerator implements ServiceDriver {
  private static final Logger logger = LoggerFactory.getLogger(TestGenerator.class);

  private static final Duration timeout = Duration.ofHours(1);
  private final AnalysisRunner context;

  public TestGenerator(AnalysisRunner context) {
    this.context = context;
  }

  @Override
  @SneakyThrows
  public final void generateTests(
      SessionContext session,
      AnalysisBackend backend,
      List<MethodIdentifier> targets,
      CompositeListener listener,
      Supplier<Boolean> shutdownIndicator,
      RunLogger reporter,
      AnalyzerServiceHolder analyzerService) {
    PhaseTracker.setPhase(Phase.CREATING_PHASE);
    // Declared outside the resource scope so the outer finally can close the analyzer service even
    // when setup or analysis throws.
    ResourceHandle analyzerHandle = null;

    try {
      try (ResourceScope resources = new ResourceScope(context.getMetrics().registry.getRoot())) {
        if (session.isAnalyzerServiceEnabled()) {
          analyzerHandle = analyzerService.startService(timeout);
        }
        listener.notifyMethods(targets);

        final Map<String, List<MethodIdentifier>> groups =
            context.prepareMethodGroups(targets, listener, reporter);
        // Returning here skips notifyOptional, and no analysis session is ever created.
        if (groups.isEmpty()) {
          return;
        }

        final AnalysisListener analysisListener = new AnalyzerAdapter(backend);
        final AnalyzerContext analyzerContext =
            context.runServiceAnalysis(
                analyzerHandle, session.isAnalyzerServiceEnabled(), analysisListener);
        final AnalysisFactory analysisFactory =
            AnalysisRunner.createAnalysis(analyzerContext, session);
        try (AnalysisSession analysis = analysisFactory.createSession()) {
          for (Map.Entry<String, List<MethodIdentifier>> entry : groups.entrySet()) {
            // After shutdown is signalled, the remaining classes are skipped, not interrupted,
            // though the loop still walks every entry.
            if (!shutdownIndicator.get()) {
              final String className = entry.getKey();
              final List<MethodIdentifier> methodsInClass = entry.getValue();
              try {
                // Each class gets a delegate whose close does nothing, so analyzing one class
                // cannot close the session shared by all of them.
                context.analyzeClass(() -> new AnalysisDelegate(analysis), className, methodsInClass);
              } finally {
                // This runs in finally, so every attempted class reaches the listener even when
                // its analysis throws.
                listener.notifyTargetEntries(
                    new ClassInfo(methodsInClass),
                    Collections.singletonList(new ClassloaderHandle(context.getMetrics().registry)));
              }
            }
          }
        }

        listener.notifyOptional(Optional.empty());
      } catch (Throwable problem) {
        // Any Throwable is reported before it is rethrown. A BaseException keeps its own message;
        // anything else is wrapped as unexpected.
        listener.notifyOptional(
            Optional.of(
                problem instanceof BaseException
                    ? ((BaseException) problem).getBaseMessage()
                    : new UnexpectedMessage("", problem)));
        throw problem;
      }
    } finally {
      if (analyzerHandle != null) {
        analyzerHandle.close();
      }
    }
  }

  /**
   * Forwards analysis calls to the shared session and ignores close.
   */
  private static final class AnalysisDelegate implements AnalysisSession {

    private final AnalysisSession analysis;

    public AnalysisDelegate(AnalysisSession analysis) {
      this.analysis = analysis;
    }

    @Override
    public final AnalysisResult analyze(AnalysisRequest request) {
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
