/*
 * Drives a whole session one class at a time over a remote analyzer service. Methods are grouped
 * and sorted by AnalysisRunner. For each class, the driver acquires a service from the holder,
 * which may reuse or restart it, and passes AnalysisRunner a supplier that connects and builds a
 * new engine each time one is needed. The listener gets one begin and one finish event for the
 * session, with a timing snapshot after each class. The holder's service is released before the
 * run starts and again when it ends, however it ends.
 */
package com.zalviren.cover.generation.text;

import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.commons.timer.SnapshotTimeSeries;
import com.zalviren.cover.commons.timer.Timing;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.generation.CompositeListener;
import com.zalviren.cover.generation.SessionContext;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.logging.PhaseTracker;
import com.zalviren.cover.logging.LogFiles;
import com.zalviren.cover.message.environment.AnalysisCancelledMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.service.RemoteServiceLauncher;
import com.zalviren.cover.service.analyzer.AnalyzerApi;
import com.zalviren.analysis.AnalysisBackend;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.SneakyThrows;

import org.slf4j.Logger;

public class PerNClassesServiceDriver implements ServiceDriver {

    private static final Logger logger = LoggerFactory.getLogger(PerNClassesServiceDriver.class);

    private final AnalysisRunner analysisRunner;

    public PerNClassesServiceDriver(AnalysisRunner analysisRunner) {
        this.analysisRunner = analysisRunner;
    }

    @Override
    @SneakyThrows
    public final void run(
            SessionContext config,
            AnalysisBackend analysis,
            List<MethodIdentifier> methodIds,
            CompositeListener progress,
            Supplier<Boolean> cancelled,
            LogFiles runLogger,
            AnalyzerServiceHolder serviceHolder) {
        // Only checked when assertions are enabled. The supplier below still passes the flag to
        // runServiceAnalysis.
        assert config.isAnalyzerServiceEnabled()
                : "PerNClassesServiceDriver can only be used with remote analysis enabled";

        PhaseTracker.setPhase(Phase.CREATING_PHASE);

        // Make sure no previously acquired service is left running
        serviceHolder.releaseService();

        logger.debug("Configuration:{}{}", System.lineSeparator(), config);

        // The registry's total timer covers the whole run, including setup and failure reporting.
        try (@SuppressWarnings("UnusedVariable")
                Timing __ =
                        new Timing(this.analysisRunner.getMetrics().registry.getTotalTimer())) {
            progress.onBeginGeneration(methodIds);

            Map<String, List<MethodIdentifier>> methodsGroupedByClassName =
                    this.analysisRunner.prepareMethodGroups(methodIds, progress, runLogger);

            // The map is sorted by class name, so classes are processed in that order.
            for (Map.Entry<String, List<MethodIdentifier>> classMethods :
                    methodsGroupedByClassName.entrySet()) {
                // Checked only between classes. The exception is reported through onFinishGeneration
                // below and then rethrown.
                if (cancelled.get()) {
                    // Thrown between classes, so the current class always finishes first. The
                    // catch below reports it through onFinishGeneration and rethrows it.
                    throw new BaseException(new AnalysisCancelledMessage());
                }

                // A new adapter is created for each class, wrapping the same analysis backend.
                AnalyzerAdapter analysisListener = new AnalyzerAdapter(analysis);
                // Each acquire counts as one use. Once the restart frequency is reached, the
                // holder shuts the service down and starts a new one.
                RemoteServiceLauncher<AnalyzerApi> analyzerService =
                        serviceHolder.acquire(config.getIdleTimeout());

                // analyzeClass calls this once per pass, including restarts after a service
                // failure, so each pass connects again and builds a new engine.
                Supplier<AnalysisEngine> analysisSupplier =
                        () -> {
                            AnalyzerApi analyzerContext =
                                    this.analysisRunner.runServiceAnalysis(
                                            analyzerService,
                                            config.isAnalyzerServiceEnabled(),
                                            analysisListener);
                            return AnalysisRunner.createAnalysis(analyzerContext, config).build();
                        };

                String classFqn = classMethods.getKey();
                try {
                    this.analysisRunner.analyzeClass(
                            analysisSupplier, classFqn, classMethods.getValue());
                } finally {
                    // Notify the handler once the methods are finished processing
                    progress.onTimings(
                            new MethodGroup(classMethods.getValue()),
                            Collections.singletonList(
                                    new SnapshotTimeSeries(this.analysisRunner.getMetrics().registry)));
                }
            }
            // Runs only if every class finished without an escaping exception.
            progress.onFinishGeneration(Optional.empty());
        } catch (Throwable err) {
            // Exceptions without a BaseMessage are reported as an UnexpectedMessage with an empty
            // text.
            progress.onFinishGeneration(
                    Optional.of(
                            err instanceof BaseException
                                    ? ((BaseException) err).getBaseMessage()
                                    : new UnexpectedMessage("", err)));
            throw err;
        } finally {
            // Shuts down any running service on every exit path, including failure.
            serviceHolder.releaseService();
        }
    }
}
