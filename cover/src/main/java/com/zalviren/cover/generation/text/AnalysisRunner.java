/*
 * Analyses the methods of a session class by class and reports each step to a CompositeListener.
 * prepareMethodGroups must run first: it groups the methods by class and sets the progress step
 * that analyzeClass adds up. analyzeClass drops untestable methods, runs an analysis engine and
 * walks its result stream. It opens and finishes a listener group for each method group, verifies
 * each produced change set and hands it on. State is kept across results: the active group, its
 * pending messages and the progress count. On a failure, handleAnalysisFailure reports the first
 * unhandled method and may return the remaining methods for another analyzeClass pass.
 */
package com.zalviren.cover.generation.text;

import com.zalviren.combiner.changes.ChangeSet;
import com.zalviren.combiner.changes.SourceFile;
import com.zalviren.combiner.settings.CombinerSettings;
import com.zalviren.combiner.settings.DefaultCombinerSettings;
import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisEngineBuilder;
import com.zalviren.cover.analysis.AnalysisResultSpliterator;
import com.zalviren.cover.analysis.CombinerAnalysis;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.analysis.SingleMethodAnalysis;
import com.zalviren.cover.analysis.SkeletonAnalysisResult;
import com.zalviren.cover.analysis.engine.AnalysisOutput;
import com.zalviren.cover.combination.CombinationConsumer;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.timer.Suspending;
import com.zalviren.cover.commons.timer.Timer;
import com.zalviren.cover.commons.timer.TimerTimeSeries;
import com.zalviren.cover.commons.timer.Timing;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.generation.CompositeListener;
import com.zalviren.cover.generation.Progress;
import com.zalviren.cover.generation.SessionContext;
import com.zalviren.cover.verify.ChangeSetVerifier;
import com.zalviren.cover.verify.CompilingChangeSetVerifier;
import com.zalviren.cover.verify.TestDescriptions;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.LogFiles;
import com.zalviren.cover.logging.LogHeadings;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.AnalysisCancelledMessage;
import com.zalviren.cover.message.environment.AnalysisServiceConnectionMessage;
import com.zalviren.cover.message.environment.JsonParseErrorMessage;
import com.zalviren.cover.message.environment.ServiceShutdownMessage;
import com.zalviren.cover.message.environment.SkippedDueToPreviousFailureMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.licensing.LicenseMessage;
import com.zalviren.cover.message.testability.NoMethodsToTestMessage;
import com.zalviren.cover.message.testability.ShouldBeTestedMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.message.verification.VerificationMessage;
import com.zalviren.cover.service.RemoteServiceLauncher;
import com.zalviren.cover.service.analyzer.ClassAnalyzer;
import com.zalviren.cover.service.analyzer.AnalyzerApi;
import com.zalviren.cover.service.analyzer.AnalyzerConfig;
import com.zalviren.cover.service.analyzer.AnalyzerException;
import com.zalviren.cover.messages.MessageTemplates;
import com.zalviren.cover.utils.SuppressFBWarnings;
import com.zalviren.analysis.AnalysisBackend;

import java.io.File;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.Marker;

public class AnalysisRunner {

    private static final Logger logger = LoggerFactory.getLogger(AnalysisRunner.class);

    private static final Marker marker = LoggerFactory.getMarker();

    /**
     * Maps a generated test class name to the verifier used for its change set. The choice between
     * a no-op verifier and a compiling one is made once, in the constructor.
     */
    private Function<String, ChangeSetVerifier> changeSetVerifiers;

    private SessionContext config;

    private AnalysisBackend testabilityAnalyzer;

    private CompositeListener progress;

    private CombinationConsumer changeSetHandler;

    private CombinerSettings combiner;

    /**
     * Checked before each successful result is processed. While it returns true, every later group
     * is finished with a cancellation message instead of being processed.
     */
    private Supplier<Boolean> cancelled;

    /**
     * Running percentage sent with each Progress event. It grows by progressStep for every method
     * in each processed result group.
     */
    private int progressCount;

    /**
     * Integer share of 100 per method, truncated. For example, 3 methods give 33, so the count
     * ends at 99. More than 100 methods give 0.
     */
    private int progressStep;

    /**
     * Timers for connecting to the service, analysing, and processing results. The driver also
     * reads the shared registry's total timer.
     */
    private Metrics metrics = new Metrics();

    // Messages to report for each group of methods, taken when the group is finished
    private Map<MethodGroup, Optional<BaseMessage>> pendingMessages = new LinkedHashMap<>();

    // The current group of methods being processed in processAnalysisResult
    @Nullable
    private MethodGroup activeGroup = null;

    // A BaseMessage for the current group of methods - used to save a cause of a failure to
    // propagate in case the actual reason was not specified in pendingMessages.
    @Nullable
    private Optional<BaseMessage> pendingMessage = null;

    /**
     * Null combiner settings are replaced by DefaultCombinerSettings, so later code can always
     * resolve class names.
     */
    public AnalysisRunner(
            final SessionContext config,
            final AnalysisBackend testabilityAnalyzer,
            final CompositeListener progress,
            final CombinationConsumer changeSetHandler,
            final @Nullable CombinerSettings combinerSettings,
            final Supplier<Boolean> cancelled) {
        this.config = config;
        this.testabilityAnalyzer = testabilityAnalyzer;
        this.progress = progress;
        this.changeSetHandler = changeSetHandler;
        this.combiner = combinerSettings == null ? new DefaultCombinerSettings() : combinerSettings;
        this.cancelled = cancelled;

        // With verification disabled, every change set is accepted without a check. Otherwise each
        // call builds a compiling verifier for the source file at the test output directory
        // resolved with the combiner's path for that class.
        if (config.isVerificationDisabled()) {
            changeSetVerifiers =
                    classFqn ->
                            (methodIds, changeSet, tracker) -> {
                                /* NOOP */
                            };
        } else {
            changeSetVerifiers =
                    classFqn ->
                            new CompilingChangeSetVerifier(
                                    config.getCachedPath(),
                                    config.getClasspath(),
                                    config.getComplianceLevel(),
                                    new SourceFile(
                                            config.getTestOutputDirectory()
                                                    .resolve(this.combiner.resolve(classFqn)),
                                            config.getConfiguration()));
        }
    }

    /**
     * Throws a NoMethodsToTestMessage exception on an empty list. The result is a TreeMap, so
     * callers visit classes in sorted name order. It also resets progressCount and progressStep
     * for the run.
     */
    public final Map<String, List<MethodIdentifier>> prepareMethodGroups(
            List<MethodIdentifier> methodIds, CompositeListener progress, LogFiles runLogger) {
        if (methodIds.isEmpty()) {
            throw new BaseException(new NoMethodsToTestMessage());
        }

        logger.info("");
        logger.info(MessageTemplates.HEADER);
        logger.info(MessageTemplates.SUBHEADER);

        // Group the methods by class
        Map<String, List<MethodIdentifier>> methodsGroupedByClassName = new TreeMap<>();
        // Methods with the same className end up in one list. getOrDefault creates the list on the
        // first occurrence, and put stores it.
        for (MethodIdentifier method : methodIds) {
            List<MethodIdentifier> methods =
                    methodsGroupedByClassName.getOrDefault(method.className, new ArrayList<>());
            methods.add(method);
            methodsGroupedByClassName.put(method.className, methods);
        }
        for (List<MethodIdentifier> value : methodsGroupedByClassName.values()) {
            // Sorting on name plus descriptor orders overloads of one name by their descriptors.
            value.sort(Comparator.comparing((MethodIdentifier m) -> m.methodName + m.descriptor));
        }

        // Floating division followed by a cast. For example, 7 methods give (int) 14.28, which is
        // 14.
        progressStep = (int) (100.0 / methodIds.size());
        progressCount = 0;

        // The message to be sent to all listeners about what is about to be processed
        String progressMessageTemplate;

        // One method uses the fixed single-method text. Otherwise the count is formatted into the
        // METHOD_COUNT template.
        if (methodIds.size() == 1) {
            progressMessageTemplate = MessageTemplates.SINGLE_METHOD;
        } else {
            progressMessageTemplate =
                    MessageFormat.format(MessageTemplates.METHOD_COUNT, methodIds.size());
        }
        progress.info(MessageTemplates.TITLE, progressMessageTemplate);

        // Both the file URI and the path are HTML-escaped before they are placed into the link
        // markup.
        progress.log(
                MessageTemplates.LOG_FILE,
                MessageFormat.format(
                        "<a href=\"{0}\">{1}</a>",
                        StringEscapeUtils.escapeHtml4(
                                runLogger.getUserLog().toUri().toString()),
                        StringEscapeUtils.escapeHtml4(
                                runLogger.getUserLog().toString())),
                true);
        // The first progress event carries a count of 0, because progressCount was just reset.
        progress.onProgress(new Progress(progressMessageTemplate, progressCount));

        return methodsGroupedByClassName;
    }

    /**
     * Returns null when the service is disabled, and createAnalysis then adds no analyzer. The
     * time spent connecting is charged to gcMetric.
     */
    @Nullable
    public final AnalyzerApi runServiceAnalysis(
            RemoteServiceLauncher<AnalyzerApi> analyzerService,
            boolean isAnalyzerServiceEnabled,
            ClassAnalyzer analysisListener) {
        AnalyzerApi analyzerContext = null;
        if (isAnalyzerServiceEnabled) {
            try (Timing __ = new Timing(this.metrics.gcMetric)) {
                analyzerContext = analyzerService.connect(analysisListener);
            }
        }
        return analyzerContext;
    }

    /**
     * Given an AnalyzerApi, set up an Analysis.
     *
     * @param analyzerContext The AnalyzerApi
     * @param config The SessionContext
     * @return the analysis
     */
    public static AnalysisEngineBuilder createAnalysis(
            @Nullable AnalyzerApi analyzerContext, SessionContext config) {
        // The analyzer's settings carry the session's dummy scenario, if it has one.
        AnalyzerConfig analyzerConfig = new AnalyzerConfig(config.getConfiguration());
        // The analyzer is configured with the module root and the session's dummy value before the
        // builder is created.
        analyzerConfig.module = config.getModule().root;
        analyzerConfig.dummy = config.getDummy();
        AnalysisEngineBuilder analysis = AnalysisEngine.create(analyzerConfig);

        // Only here is the analyzer context used, so a null context from runServiceAnalysis is
        // never attached while the service is off.
        if (config.isAnalyzerServiceEnabled()) {
            analysis.withAnalyzer(analyzerContext, config::getClassLoader);
        }

        // The logger, combiner and output path are each set on the builder only when the session
        // has one.
        if (config.getLogger() != null) {
            analysis.withLogger(config.getLogger());
        }
        if (config.getCombiner() != null) {
            analysis.withCombiner(config.getCombiner());
        }
        if (config.getTestOutputDirectory() != null) {
            analysis.withOutputPath(config.getTestOutputDirectory());
        }
        return analysis;
    }

    public final Metrics getMetrics() {
        return this.metrics;
    }

    @SneakyThrows
    private List<MethodIdentifier> handleAnalysisFailure(
            ArrayList<MethodIdentifier> methodIds, LinkedHashSet<MethodIdentifier> handled, Throwable cause) {
        // The stream is lazy, so handled is consulted as the iterator advances. The iterator is
        // shared by the first-method step and by the forEachRemaining calls below.
        Iterator<MethodIdentifier> iterator =
                methodIds.stream().filter(m -> !handled.contains(m)).iterator();
        if (iterator.hasNext()) {
            MethodIdentifier method = iterator.next();
            MethodGroup group = new MethodGroup(method);
            // A BaseException that already carries a connection, JSON-parse or cancellation
            // message is kept as it is. Any other cause is wrapped in a ServiceShutdownMessage
            // naming the first unhandled method.
            BaseException failure =
                    BaseException.messageInstanceOf(
                                    cause,
                                    AnalysisServiceConnectionMessage.class,
                                    JsonParseErrorMessage.class,
                                    AnalysisCancelledMessage.class)
                            ? (BaseException) cause
                            : new BaseException(new ServiceShutdownMessage(method, cause));

            // The group still open from the stream is closed with the failure before the failed
            // method's own group is opened. This keeps begin and finish events paired.
            finishActiveGroup(Optional.of(failure.getBaseMessage()), false);

            // Report the failure for the group of the first unhandled method
            progress.onBeginGenerationForMethodGroup(group, false);
            progress.onFinishGenerationForMethodGroup(group, Optional.of(failure.getBaseMessage()), false);

            List<MethodIdentifier> restartPoints;
            // Strict mode reports every remaining method as skipped, and the cancelled case
            // reports them as cancelled. In both cases nothing is restarted. Otherwise the
            // remaining methods become restart points.
            if (config.getConfiguration().getFeatures().contains(Feature.R025_STRICT_MODE)) {
                BaseException skipped =
                        new BaseException(
                                new SkippedDueToPreviousFailureMessage(
                                        method, ClassName.of(method.className)));
                // Process remaining methods in the group as failures
                iterator.forEachRemaining(
                        m -> markMethodFailed(m, skipped.getBaseMessage()));

                // No need to restart for the remaining methods in the group
                restartPoints = Collections.emptyList();

            } else if (BaseException.messageInstanceOf(cause, AnalysisCancelledMessage.class)) {

                iterator.forEachRemaining(
                        m -> markMethodFailed(m, new AnalysisCancelledMessage()));

                // No need to restart for the remaining methods in the group
                restartPoints = Collections.emptyList();

            } else {
                // Continue processing from the next method in this group

                restartPoints = new ArrayList<>();
                // The first unhandled method is not included. So the restart list is always
                // smaller than the list that failed, and the recursion in analyzeClass ends.
                iterator.forEachRemaining(restartPoints::add);
            }

            // A wrapped BaseException is rethrown and the restart points are dropped. Analyzer and
            // connection or JSON failures return the restart points. Any other cause, such as a
            // plain cancellation, is rethrown, even after strict mode or cancellation marked the
            // rest.
            if (cause.getCause() instanceof BaseException) {
                throw (BaseException) cause.getCause();
            } else if (cause instanceof AnalyzerException
                    || BaseException.messageInstanceOf(
                            cause,
                            AnalysisServiceConnectionMessage.class,
                            JsonParseErrorMessage.class)) {
                return restartPoints;
            } else {
                throw cause;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Reports the method as its own one-method group, begun and finished at once with the given
     * message. It does not touch activeGroup or the pending state.
     */
    private void markMethodFailed(MethodIdentifier method, BaseMessage failureMessage) {
        MethodGroup group = new MethodGroup(method);
        progress.onBeginGenerationForMethodGroup(group, false);
        progress.onFinishGenerationForMethodGroup(group, Optional.of(failureMessage), false);
    }

    // Setting the new active group means finishing processing the previous one
    private void setActiveGroup(MethodGroup group, boolean isSingleOutput) {
        // The same group arriving again is a no-op, so consecutive results for one group share a
        // single begin event. A group that comes back after another group is begun again.
        if (!Objects.equals(activeGroup, group)) {
            // Passing null makes the previous group report its pending message rather than an
            // explicit result.
            finishActiveGroup(null, true);
            progress.onBeginGenerationForMethodGroup(group, isSingleOutput);
            activeGroup = group;
        }
    }

    // Finishes the current active group, if any, reporting the result given or, if that is
    // null, the pending message for the group in pendingMessages, else the one saved in
    // pendingMessage, else an empty Optional.
    private void finishActiveGroup(@Nullable Optional<BaseMessage> result, boolean isSingleOutput) {
        if (activeGroup != null) {
            Optional<BaseMessage> resultToBeReported;
            if (result != null) {
                resultToBeReported = result;
            } else if (pendingMessages.containsKey(activeGroup)) {
                // The entry is removed, so each group's pending message is reported only once.
                // Entries for other groups stay in the map.
                resultToBeReported = pendingMessages.remove(activeGroup);
            } else if (pendingMessage != null) {
                resultToBeReported = pendingMessage;
            } else {
                resultToBeReported = Optional.empty();
            }
            progress.onFinishGenerationForMethodGroup(activeGroup, resultToBeReported, isSingleOutput);
        }
        // Both fields are reset even when no group was active, so a saved failure never carries
        // over to the next group.
        activeGroup = null;
        pendingMessage = null;
    }

    /**
     * Suppresses the SpotBugs known-null warning for the try-with-resources below.
     */
    @SuppressFBWarnings(
            values = {"NP_LOAD_OF_KNOWN_NULL_VALUE"},
            reason = "Comes from try-with-resources, which handles the null correctly")
    public final void analyzeClass(
            Supplier<AnalysisEngine> analysisSupplier, String className, List<MethodIdentifier> methods) {
        // Reports testability for every method, then analyses only the testable ones. A failure in
        // the engine may restart analysis recursively for the methods not yet handled.
        logger.info(marker, LogHeadings.h3("Starting analysis for class '{}'"), className);

        // Report the class name as soon as it is known
        progress.onBeginGenerationForClass(className);

        logger.info(marker, "Filtering out non-testable methods...");
        ArrayList<MethodIdentifier> testableMethods = new ArrayList<>();
        for (MethodIdentifier method : methods) {
            // The line-number lookup is passed as a method reference, so the listener decides
            // whether and when to call it.
            progress.onReportLineNumbersForMethod(method, testabilityAnalyzer::lineNumbers);

            // When the backend gives no verdict for a method, it is treated as one that should be
            // tested.
            TestabilityMessage testability =
                    testabilityAnalyzer
                            .getTestability(method)
                            .orElse(new ShouldBeTestedMessage());

            progress.onReportTestabilityForMethod(method, testability);

            if (testability.consideredTestable()) {
                testableMethods.add(method);
            } else {
                // An untestable method is reported at once as its own failed group, with its
                // testability message.
                markMethodFailed(method, testability);
            }
        }

        // With nothing testable, no engine is created. The class is finished and the method
        // returns.
        if (testableMethods.isEmpty()) {
            progress.onFinishGenerationForClass(className);
            logger.info(marker, "No testable methods");
            return;
        }

        // Collects the methods of every result that was handled without an escaping exception.
        // handleAnalysisFailure uses it to find where processing stopped.
        LinkedHashSet<MethodIdentifier> processedIds = new LinkedHashSet<>();
        List<MethodIdentifier> restartPoints = Collections.emptyList();

        logger.info(marker, "Filtering of methods complete. Creating analysis request");
        // The engine, the gtMetric timer and the result spliterator are closed in reverse order,
        // whether the loop ends normally or throws.
        try (AnalysisEngine analysis = analysisSupplier.get();
                Timing __ = new Timing(this.metrics.gtMetric);
                AnalysisResultSpliterator result = analysis.analyze(new MethodsUnderTest(testableMethods))) {
            // Iterate through all the results
            ((Spliterator<SkeletonAnalysisResult>) result.createSpliterator(
                            config.getCombiner().options(),
                            config.getTestOutputDirectory(),
                            null))
                    .forEachRemaining(
                            analysisResult ->
                                    result.runInContext(
                                            () -> {
                                                // Each result is processed inside
                                                // result.runInContext, which receives a Runnable for
                                                // this result's work.
                                                MethodGroup currentGroup = analysisResult.getMethod();

                                                logger.debug(
                                                        "in processAnalysisResult for {}; active method group is {}",
                                                        currentGroup,
                                                        activeGroup);

                                                // A new group finishes the previous one before it
                                                // begins. The true flag marks it as a single-output
                                                // group.
                                                setActiveGroup(currentGroup, true /*isSingleOutput*/);

                                                // The result's own messages go to the listener as
                                                // warnings. They never become the group's final
                                                // result.
                                                for (BaseMessage m : analysisResult.messages) {
                                                    notifyMessage(currentGroup, m);
                                                }

                                                progress.onTimings(
                                                        currentGroup, analysisResult.getStatistics().getTimings());

                                                // An Error result finishes the group at once with
                                                // its error. Its change sets are not processed.
                                                if (analysisResult instanceof SkeletonAnalysisResult.Error) {
                                                    finishActiveGroup(
                                                            Optional.of(
                                                                    ((SkeletonAnalysisResult.Error) analysisResult)
                                                                            .getError()),
                                                            false);
                                                } else {
                                                    // The termination reason is only a warning. The
                                                    // group's final result comes from the pending
                                                    // messages or the group-termination events.
                                                    analysisResult.getStatistics().getTerminationReason().ifPresent(failureMessage -> notifyMessage(currentGroup, failureMessage));

                                                    // Suspending pauses gtMetric while parallelMetric
                                                    // runs, so the time spent verifying and handing on
                                                    // change sets is not counted as analysis time.
                                                    try (Suspending gtHandle =
                                                                    new Suspending(this.metrics.gtMetric);
                                                            Timing parallelScope =
                                                                    new Timing(this.metrics.parallelMetric)) {

                                                        // This exception is caught by the BaseException
                                                        // handler below. It finishes the current group as
                                                        // cancelled and the stream moves on to the next
                                                        // result.
                                                        if (cancelled.get()) {
                                                            throw new BaseException(
                                                                    new AnalysisCancelledMessage());
                                                        }

                                                        try {
                                                            progress.onProgress(
                                                                    new Progress(
                                                                            MessageFormat.format(
                                                                                    MessageTemplates.ANALYZING_GROUP,
                                                                                    TestDescriptions.describeMethods(currentGroup)),
                                                                            progressCount));

                                                            // Move the results not yet reported
                                                            // from the analysis result to the
                                                            // pending messages
                                                            Map<MethodGroup, Optional<BaseMessage>> unproducedValues =
                                                                    ((SkeletonAnalysisResult.Success) analysisResult)
                                                                            .getSkeletonMessages();

                                                            // These become the fallback results for their
                                                            // groups. A later result carrying the same group
                                                            // replaces the earlier entry.
                                                            pendingMessages.putAll(unproducedValues);

                                                            for (AnalysisOutput changeSetResult :
                                                                    ((SkeletonAnalysisResult.Success) analysisResult)
                                                                            .getTestCases()) {
                                                                // Each change set is verified, reported as a
                                                                // generated test file, handed to the consumer, and
                                                                // its incompleteness reason is saved as the group's
                                                                // pending outcome.
                                                                if (changeSetResult instanceof CombinerAnalysis) {
                                                                    ChangeSet changeSet =
                                                                            ((CombinerAnalysis) changeSetResult).changeSet;
                                                                    String changeSetClassName = changeSet.getTestClassName();
                                                                    try {
                                                                        progress.onBeginVerification();
                                                                        changeSetVerifiers
                                                                                .apply(changeSetClassName)
                                                                                .verifyChangeSet(
                                                                                        currentGroup,
                                                                                        changeSet,
                                                                                        config.getGenerator().getRunner());
                                                                        // The file path is rebuilt from the class name. For
                                                                        // example, "a.b.C" under output directory out gives
                                                                        // out/a/b/C.java on Unix-like systems.
                                                                        progress.onTestGenerated(
                                                                                currentGroup,
                                                                                Paths.get(
                                                                                        config.getTestOutputDirectory().toString(),
                                                                                        changeSetClassName.replace(
                                                                                                        '.',
                                                                                                        File.separatorChar)
                                                                                                + ".java"));

                                                                        progress.onOutputTest(
                                                                                currentGroup,
                                                                                changeSet.getIncompletenessReason(),
                                                                                changeSet.isSkeleton());
                                                                        progress.onFinishedVerification(currentGroup);

                                                                        changeSetHandler.accept(currentGroup, changeSet);
                                                                        // Runs only after verification and hand-off succeed,
                                                                        // so a complete change set records an empty result.
                                                                        recordFailure(changeSet.getIncompletenessReason());
                                                                    } catch (BaseException ex) {
                                                                        // Recorded before deciding whether to stop.
                                                                        // Verification messages become warnings and the loop
                                                                        // moves on to the next change set. Any other
                                                                        // BaseException leaves the loop.
                                                                        recordFailure(Optional.of(ex.getBaseMessage()));
                                                                        if (ex.getBaseMessage() instanceof VerificationMessage) {
                                                                            // Report a failed or rejected test
                                                                            // and continue processing
                                                                            progress.onFinishedVerification(currentGroup);
                                                                            progress.onWarningForMethodGroup(
                                                                                    currentGroup, ex.getBaseMessage());
                                                                        } else {
                                                                            // Report a generic failure and stop
                                                                            // processing further results
                                                                            progress.onFinishedVerification(currentGroup);
                                                                            throw ex;
                                                                        }
                                                                    }
                                                                } else {
                                                                    // Any event that is not a change set must be a
                                                                    // SingleMethodAnalysis. It finishes the group with its
                                                                    // message, or without one with what is pending.
                                                                    assert changeSetResult instanceof SingleMethodAnalysis
                                                                            : "Expected a change set or a method group event";
                                                                    SingleMethodAnalysis groupTermination =
                                                                            (SingleMethodAnalysis) changeSetResult;
                                                                    // Without a message, the group reports whatever is
                                                                    // pending for it. In both branches, terminated is
                                                                    // passed as the single-output flag.
                                                                    if (groupTermination.hasNoMessage) {
                                                                        finishActiveGroup(
                                                                                null,
                                                                                groupTermination.terminated);
                                                                    } else {
                                                                        finishActiveGroup(
                                                                                groupTermination.message,
                                                                                groupTermination.terminated);
                                                                    }
                                                                }
                                                            }
                                                        } catch (Throwable ex) {
                                                            // Logged at debug level and rethrown unchanged, so
                                                            // the outer handlers below decide how the group
                                                            // ends.
                                                            logger.debug("Code generation failed, reason: ", ex);
                                                            throw ex;
                                                        }
                                                    } catch (BaseException ex) {

                                                        BaseException baseException = ex;

                                                        // A license failure finishes the group and then
                                                        // leaves the result stream. It reaches the handlers
                                                        // around the engine, which stop the class.
                                                        if (baseException.getBaseMessage() instanceof LicenseMessage) {
                                                            // Reporting the result should
                                                            // happen before exiting.
                                                            finishActiveGroup(
                                                                    Optional.of(baseException.getBaseMessage()),
                                                                    false);
                                                            throw baseException;
                                                        } else {
                                                            // Other BaseExceptions, including cancellation and
                                                            // non-verification failures, end only this group.
                                                            // The next result is still processed.
                                                            finishActiveGroup(
                                                                    Optional.of(baseException.getBaseMessage()),
                                                                    false);
                                                        }

                                                    } catch (ThreadDeath | VirtualMachineError err) {
                                                        // Produce an error report and stop
                                                        // processing.
                                                        finishActiveGroup(
                                                                Optional.of(
                                                                        new UnexpectedMessage(
                                                                                "Processing test case failed",
                                                                                err)),
                                                                false);
                                                        // After the report, ThreadDeath and
                                                        // VirtualMachineError propagate and end processing
                                                        // of the class.
                                                        throw err;
                                                    } catch (Throwable throwable) {
                                                        // Any other Throwable is reported as an unexpected
                                                        // failure of this group and then swallowed, so the
                                                        // stream continues.
                                                        finishActiveGroup(
                                                                Optional.of(
                                                                        new UnexpectedMessage(
                                                                                "Processing test case failed",
                                                                                throwable)),
                                                                false);
                                                    }
                                                }

                                                // Reached after every result that did not throw out
                                                // of this block. For example, with a step of 10, a
                                                // group of 3 methods adds 30. Methods of a result
                                                // that threw stay unhandled and are eligible for
                                                // restart.
                                                processedIds.addAll(analysisResult.getMethod().getMethods());
                                                progressCount +=
                                                        progressStep
                                                                * analysisResult.getMethod().getMethods().size();
                                            }));
            // Closes the last group once the stream is exhausted, since no later result will
            // trigger setActiveGroup.
            finishActiveGroup(null, true);
        } catch (Error error) {
            // Errors and runtime exceptions from the engine or the stream both go through failure
            // handling, which may rethrow or return methods to retry.
            restartPoints = handleAnalysisFailure(testableMethods, processedIds, error);
        } catch (RuntimeException ex) {
            restartPoints = handleAnalysisFailure(testableMethods, processedIds, ex);
        } finally {
            // The class is reported as finished before any restart. A restart then reports its
            // start and finish again.
            progress.onFinishGenerationForClass(className);
        }
        // The methods left after a service failure are analysed again, in a new session.
        if (!restartPoints.isEmpty()) {
            // The restart gets a new engine from the supplier and repeats the testability step for
            // the remaining methods.
            analyzeClass(analysisSupplier, className, restartPoints);
        }
    }

    /**
     * Removing the active group's entry makes finishActiveGroup fall back to pendingMessage. Once
     * an empty result is saved, later failures do not replace it. For example, a failed change set
     * followed by a successful one leaves the group reported with no message.
     */
    private void recordFailure(Optional<BaseMessage> failure) {
        // The failure message will replace the pending message if either that is missing
        // or the message is present.
        pendingMessages.remove(activeGroup);
        if (pendingMessage == null) {
            pendingMessage = failure;
        } else if (pendingMessage.isPresent()) {
            pendingMessage = failure;
        }
        // else leave pendingMessage unchanged.
    }

    private void notifyMessage(MethodGroup currentGroup, BaseMessage m) {
        // Forwards the message as a warning for the given group.
        progress.onWarningForMethodGroup(currentGroup, m);
    }

    /**
     * Holds one time series named "CSD" with three timers. gc times service connection, gt times
     * analysis, and par times result processing. The driver snapshots the whole registry after
     * each class.
     */
    public static final class Metrics {
        protected final TimerTimeSeries registry =
                new TimerTimeSeries("CSD");

        protected final Timer gcMetric = registry.newTimer("gc");

        protected final Timer gtMetric = registry.newTimer("gt");

        protected final Timer parallelMetric = registry.newTimer("par");
    }
}
