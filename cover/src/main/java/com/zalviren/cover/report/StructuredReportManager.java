/*
 * Holds the timing and count state for one run and turns it into a JSON report. Start and stop
 * calls move Instants and Timers, and the setters store extra values. writeReport then reads all
 * of this state and walks the TestGenerationReportManager three times: once per method, once per
 * class and once for the whole run. Each message is turned into a code string through the
 * MessageFormatter, and the codes and counts are wrapped in metrics objects. Everything is
 * gathered into a StructuredReport, which the mapper from StructuredReport writes to the given
 * stream.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.timing.StopWatchTimer;
import com.zalviren.cover.commons.timing.Timer;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Collects timings and per-method, per-class and run-wide counts, and writes them as one
 * pretty-printed JSON report.
 */
public class StructuredReportManager {
    static {
        LoggerFactory.getLogger(StructuredReportManager.class);
    }

    /**
     * Version, command and start time are stored once and passed unchanged into the RunMetrics of
     * each report written.
     */
    private final String version;
    private final String command;
    private final ZonedDateTime startedAt;
    /**
     * Phase and step starts default to construction time, so ending one that was never started
     * measures from when the manager was built.
     */
    private Instant phaseStart = Instant.now();
    /**
     * Stays zero until endPhase runs. Each endPhase call overwrites it, so only the span of the
     * latest phase is reported.
     */
    private Duration phaseDuration = Duration.ZERO;
    private Instant stepStart = Instant.now();
    /**
     * Like phaseDuration, this holds only the latest step span, measured by endStep from the last
     * setStepStart.
     */
    private Duration stepDuration = Duration.ZERO;
    private Timer overallTimer = new StopWatchTimer();
    /**
     * Zero unless setUntrackedPluginMetrics replaces it with minus one second.
     */
    private Duration pluginDuration = Duration.ZERO;
    /**
     * The structured listener resumes and suspends the execution and setup timers in turn, so
     * verification time is moved from execution to setup.
     */
    private final Timer executionTimer = new StopWatchTimer();
    private final Timer generationTimer = new StopWatchTimer();
    private final Timer reportingTimer = new StopWatchTimer();
    private final Timer setupTimer = new StopWatchTimer();
    private Duration untrackedDuration = Duration.ZERO;
    private final MessageFormatter messageFormatter;
    private final TestGenerationReportManager testGenerationReports;
    /**
     * A key of Optional.empty stands for a message with no object behind it. The report shows it
     * under the default warning code, and the key set also serves as the warning group of the code
     * table.
     */
    private final Map<Optional<BaseMessage>, Long> messageCounts = new LinkedHashMap<>();

    /**
     * Goes into RunMetrics as given, without the conversion to seconds that the durations and
     * timers get.
     */
    private double indexQueryTime = 0;
    /**
     * Stays null until setFailedTests is called. A null or empty list means the report has no
     * validation section.
     */
    private List<String> failedTests = null;

    /**
     * Only references are stored here. The timing fields keep their initial values until the
     * start, stop and set methods change them.
     */
    public StructuredReportManager(
            String version,
            String command,
            ZonedDateTime startedAt,
            TestGenerationReportManager testGenerationReports,
            MessageFormatter messageFormatter
    ) {
        this.version = version;
        this.command = command;
        this.startedAt = startedAt;
        this.testGenerationReports = testGenerationReports;
        this.messageFormatter = messageFormatter;
    }

    public String getVersion() {
        return version;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Starting a phase starts both the generation and reporting timers. They are stopped
     * separately, generation on the first written test file and reporting at the end of the run.
     */
    public final void startPhase(Instant now) {
        // Later endPhase calls measure from this instant.
        this.phaseStart = now;
        generationTimer.resume();
        reportingTimer.resume();
    }

    public final void endPhase(Instant now) {
        // With a phase started at 10.0 s and ended at 12.5 s, the span is 2.5 s and the report
        // shows 2.5. An end time earlier than the start gives a negative span.
        this.phaseDuration = Duration.between(phaseStart, now);
    }

    public final void setStepStart(Instant now) {
        this.stepStart = now;
    }

    /**
     * Each call replaces the previous step span instead of adding to it.
     */
    public final void endStep(Instant now) {
        this.stepDuration = Duration.between(stepStart, now);
    }

    public final void stopGeneration() {
        generationTimer.suspend();
    }

    public final void stopReporting() {
        reportingTimer.suspend();
    }

    /**
     * The structured listener calls this at the start of generation and again after each
     * verification.
     */
    public final void startExecution() {
        executionTimer.resume();
    }

    public final void stopExecution() {
        executionTimer.suspend();
    }

    public final void startSetup() {
        setupTimer.resume();
    }

    public final void stopSetup() {
        setupTimer.suspend();
    }

    /**
     * Times are converted to seconds here, so setters called after this have no effect on the
     * written report.
     */
    public final void writeReport(FileOutputStream out) throws IOException {

        // The constructor arguments are positional and most of them are doubles. Swapping two of
        // them would still compile, but each value would appear under the wrong name in the
        // report, so this order must match the RunMetrics parameters.
        RunMetrics runMetrics = new RunMetrics(
                toSeconds(stepDuration),
                timerSeconds(overallTimer),
                toSeconds(pluginDuration),
                timerSeconds(executionTimer),
                timerSeconds(generationTimer),
                timerSeconds(reportingTimer),
                indexQueryTime,
                timerSeconds(setupTimer),
                toSeconds(untrackedDuration),
                toSeconds(phaseDuration),
                version,
                command,
                startedAt
        );

        // One MethodMetrics entry is built for each identifier, in the order the set returns them.
        Set<MethodIdentifier> methodIds = testGenerationReports.getMethodIdentifiers();
        List<MethodMetrics> methods = new ArrayList<>();
        for (MethodIdentifier methodId : methodIds) {
            // A method with no testability or reason message gets the formatter's default code, so
            // every method has a code.
            String testabilityCode =
                    testGenerationReports.getMethodTestability(methodId)
                            .map(messageFormatter::getCode)
                            .orElseGet(messageFormatter::defaultTestabilityCode);
            String reasonCode =
                    testGenerationReports.getMethodReason(methodId)
                            .map(messageFormatter::getCode)
                            .orElseGet(messageFormatter::defaultReasonCode);
            // The method's test reasons are counted under string keys by groupByClassName, and
            // each key and count becomes one CodeMetrics.
            Map<String, Long> testReasonCounts =
                    TestGenerationReportManager.groupByClassName(
                            testGenerationReports.getMethodTestReasons(methodId), messageFormatter);
            List<CodeMetrics> testReasons = testReasonCounts.entrySet()
                    .stream()
                    .map((Map.Entry<String, Long> entry) ->
                            new CodeMetrics(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList());
            // Each distinct warning message becomes its own entry. Two different messages with the
            // same code therefore produce two CodeMetrics with that code, not one merged count.
            List<CodeMetrics> warnings = testGenerationReports
                    .getMethodWarnings(methodId)
                    .entrySet()
                    .stream()
                    .map((Map.Entry<BaseMessage, Long> entry) ->
                            new CodeMetrics(messageFormatter.getCode(entry.getKey()), entry.getValue()))
                    .collect(Collectors.toList());
            MethodMetrics method = new MethodMetrics(
                    methodId,
                    testabilityCode,
                    reasonCode,
                    testReasons,
                    testGenerationReports.getMethodCompleteTestCount(methodId),
                    testGenerationReports.getMethodIncompleteTestCount(methodId),
                    warnings,
                    testGenerationReports.getMethodLineNumbers(methodId)
            );

            methods.add(method);
        }

        Set<String> classNames = testGenerationReports.getClassNames();
        List<ClassMetrics> classes = new ArrayList<>();
        for (String className : classNames) {
            // Methods without a testability message are counted under the default testability
            // code, so they still appear in the class totals.
            Map<String, Long> methodTestabilityCounts = TestGenerationReportManager.groupByNameOrDefault(
                    testGenerationReports.getClassMethodTestabilities(className),
                    messageFormatter.defaultTestabilityCode(),
                    messageFormatter);
            List<CodeMetrics> methodTestabilities = methodTestabilityCounts.entrySet()
                    .stream()
                    .map((Map.Entry<String, Long> entry) ->
                            new CodeMetrics(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList());
            Map<String, Long> methodReasonCounts =
                    TestGenerationReportManager.groupByClassName(
                            testGenerationReports.getClassMethodReasons(className), messageFormatter);
            List<CodeMetrics> methodReasons = methodReasonCounts.entrySet()
                    .stream()
                    .map((Map.Entry<String, Long> entry) ->
                            new CodeMetrics(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList());
            Map<String, Long> testReasonCounts =
                    TestGenerationReportManager.groupByClassName(
                            testGenerationReports.getClassTestReasons(className), messageFormatter);
            List<CodeMetrics> testReasons = testReasonCounts.entrySet()
                    .stream()
                    .map((Map.Entry<String, Long> entry) ->
                            new CodeMetrics(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList());

            List<CodeMetrics> warnings = testGenerationReports
                    .getClassWarnings(className)
                    .entrySet()
                    .stream()
                    .map((Map.Entry<BaseMessage, Long> entry) ->
                            new CodeMetrics(messageFormatter.getCode(entry.getKey()), entry.getValue()))
                    .collect(Collectors.toList());

            // Counts methods by summing the class's method-reason counts, so it covers only
            // methods that have a reason entry.
            long publicMethods = testGenerationReports.getClassMethodReasons(className)
                    .entrySet()
                    .stream()
                    .collect(Collectors.summingLong(Map.Entry::getValue));
            // The complete and incomplete test counts come straight from the report manager. Only
            // the code lists are converted here.
            ClassMetrics classInfo = new ClassMetrics(
                    className,
                    methodTestabilities,
                    methodReasons,
                    testReasons,
                    testGenerationReports.getClassCompleteTestCount(className),
                    testGenerationReports.getClassIncompleteTestCount(className),
                    publicMethods,
                    warnings
            );
            classes.add(classInfo);
        }

        // collect the run testability reasons
        LinkedHashSet<Optional<BaseMessage>> testabilityReasons = new LinkedHashSet<>();
        // The set keeps first-seen order and drops duplicates shared between test reasons, method
        // reasons and warnings.
        testabilityReasons.addAll(testGenerationReports.getRunTestReasons().keySet());
        // A method reason already added as a test reason keeps its earlier position and is not
        // added twice.
        testabilityReasons.addAll(testGenerationReports.getRunMethodReasons().keySet());
        // Warnings are wrapped in Optional to match the reason type, so they are never treated as
        // the empty default.
        testabilityReasons.addAll(
                testGenerationReports.getRunWarnings().keySet().stream().map(Optional::of).
                        collect(Collectors.toList()));

        // get the failed test counts if there are any
        ValidationMetrics validationMetrics = null;
        // Validation metrics are left null when there are no failed tests, whether the list is
        // null or empty.
        if (failedTests != null && !failedTests.isEmpty()) {
            // Built only when at least one failed test name was supplied.
            validationMetrics = new ValidationMetrics(failedTests);
        }

        // Run-wide testabilities follow the same default-code rule as the per-class ones above.
        Map<String, Long> methodTestabilities = TestGenerationReportManager.groupByNameOrDefault(
                testGenerationReports.getRunMethodTestabilities(), messageFormatter.defaultTestabilityCode(),
                messageFormatter);
        List<CodeMetrics> runMethodTestabilities = methodTestabilities.entrySet()
                .stream()
                .map((Map.Entry<String, Long> entry) ->
                        new CodeMetrics(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
        Map<String, Long> methodReasons =
                TestGenerationReportManager.groupByClassName(
                        testGenerationReports.getRunMethodReasons(), messageFormatter);
        List<CodeMetrics> runMethodReasons = methodReasons.entrySet()
                .stream()
                .map((Map.Entry<String, Long> entry) -> new CodeMetrics(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
        Map<String, Long> testReasons =
                TestGenerationReportManager.groupByClassName(testGenerationReports.getRunTestReasons(), messageFormatter);
        List<CodeMetrics> runTestReasons = testReasons.entrySet()
                .stream()
                .map((Map.Entry<String, Long> entry) -> new CodeMetrics(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());

        // As with method warnings, this list can hold several entries with the same code when
        // different messages share it.
        List<CodeMetrics> runWarnings = testGenerationReports.getRunWarnings()
                .entrySet()
                .stream()
                .map((Map.Entry<BaseMessage, Long> entry) ->
                        new CodeMetrics(messageFormatter.getCode(entry.getKey()), entry.getValue()))
                .collect(Collectors.toList());

        // An empty message key is reported under the default warning code.
        List<CodeMetrics> foundMessageCodes = messageCounts
                .entrySet()
                .stream()
                .map((Map.Entry<Optional<BaseMessage>, Long> entry) ->
                        new CodeMetrics(
                                entry.getKey().map(messageFormatter::getCode)
                                        .orElseGet(messageFormatter::defaultWarningCode),
                                entry.getValue()))
                .collect(Collectors.toList());

        // The class and method totals are the sizes of the identifier sets, so each counts
        // distinct entries, not records.
        SummaryMetrics summary = new SummaryMetrics(
                runMethodTestabilities,
                runMethodReasons,
                runTestReasons,
                foundMessageCodes,
                testGenerationReports.getRunCompleteTestCount(),
                testGenerationReports.getRunIncompleteTestCount(),
                testGenerationReports.getRunSkeletonTestCount(),
                testGenerationReports.getClassNames().size(),
                testGenerationReports.getMethodIdentifiers().size(),
                runWarnings
        );
        // The code table combines the run's reasons, method testabilities and message keys, so it
        // lists every code that can appear in the report.
        StructuredReport report = new StructuredReport(
                runMetrics,
                new ArrayList<>(methods),
                new ArrayList<>(classes),
                summary,
                new ErrorCodeSummary(
                        messageFormatter,
                        testabilityReasons,
                        testGenerationReports.getRunMethodTestabilities().keySet(),
                        messageCounts.keySet()
                ).Codes,
                validationMetrics
        );

        // The mapper is taken from StructuredReport, so any serialisation settings it sets also
        // apply here. The pretty printer only adds indentation.
        ObjectMapper mapper = StructuredReport.getMapper();
        mapper.writerWithDefaultPrettyPrinter().writeValue(out, report);
    }

    public long getTotalTestsCount() {
        // Counts only complete tests. Incomplete and skeleton tests are left out.
        return testGenerationReports.getRunCompleteTestCount();
    }

    /**
     * Plugin and untracked time are reported as -1.0 seconds.
     */
    public void setUntrackedPluginMetrics() {
        pluginDuration = Duration.ofSeconds(-1);
        untrackedDuration = Duration.ofSeconds(-1);
    }

    /**
     * Uses whole milliseconds, so 1500 ms becomes 1.5 and anything under 1 ms becomes 0.0.
     */
    private static double toSeconds(Duration duration) {
        // Dividing by 1000.0 keeps the fraction. Integer division would turn 1500 ms into 1
        // instead of 1.5, and minus one second becomes -1.0.
        return duration.toMillis() / 1000.0;
    }

    /**
     * Nanoseconds are converted through Duration, which shares the millisecond truncation above.
     */
    private double timerSeconds(Timer timer) {
        // For example, 2,345,678,901 ns becomes 2345 ms and so 2.345 seconds.
        return toSeconds(Duration.ofNanos(timer.nanoTime()));
    }

    public void setIndexQueryTime(double indexQueryTime) {
        // The value is expected in the unit the report uses, because writeReport does not convert
        // it.
        this.indexQueryTime = indexQueryTime;
    }

    public void setFailedTests(final List<String> failedTests) {
        // The list is stored as a reference, so changes made to it before writeReport show up in
        // the report.
        this.failedTests = failedTests;
    }
}
