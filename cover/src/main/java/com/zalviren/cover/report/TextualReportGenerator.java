/*
 * Builds the text lines of a test-generation report, each paired with a MessageVisibility that
 * decides where the line appears. Counts, reasons, warnings and line numbers come from the
 * TestGenerationReportManager given at construction, and each message's title, description,
 * details and visibility come from the MessageFormatter. The method group and class lines carry a
 * right-aligned "[i/n]" progress marker taken from the manager's current counts, so the manager
 * should already have recorded the group or class being reported. runSummaryLines sorts per-reason
 * counts into testability buckets and pads each count to a fixed column. Test file paths are
 * tallied apart from this in a ReportStatistics.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.commons.messages.MessageVisibility;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.messages.MessageTemplates;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.ClassLoadingMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.atteo.evo.inflector.English;

/**
 * This class reports progress of test generation to the user, via a set of
 * lines suitable for logging. It takes information from the {@link TestGenerationReportManager}
 * for this purpose.
 */
public class TextualReportGenerator {

    /**
     * Supplies the title, description, details and visibility of every message shown in reason,
     * warning and summary lines.
     */
    private final MessageFormatter messageFormatter;

    private final TestGenerationReportManager reportManager;
    /**
     * Grows only through recordTestFile and is handed out as is by getTestFileReportStatistics.
     */
    private final ReportStatistics<Path> testFileStatistics = new ReportStatistics<>();

    /**
     * Denominator of every method progress marker and the count on the summary line; taken once,
     * so later changes to the list are not seen.
     */
    private final int callableMethodCount;
    /**
     * Denominator of the class progress markers in classLines.
     */
    private final int classCount;
    private static final String LINE_TO_COVERED_METHODS_INFO = "({0} out of {1} possible lines covered)";

    public TextualReportGenerator(List<MethodIdentifier> methodIds, TestGenerationReportManager reportManager, MessageFormatter errorMessageFormatter) {
        this.reportManager = reportManager;
        this.callableMethodCount = methodIds.size();
        // Example: ids A.f, A.g and B.h give callableMethodCount 3 and classCount 2, because class
        // names are deduplicated while method ids are not.
        this.classCount = (int)methodIds.stream().map(m -> m.className).distinct().count();
        this.messageFormatter = errorMessageFormatter;
    }

    public ReportStatistics<Path> getTestFileReportStatistics() {
        return testFileStatistics;
    }

    public final void recordTestFile(Path path) {
        testFileStatistics.record(path);
    }

    public final TexualReportLine summaryLine() {
        // English.plural picks the singular or plural noun from the count, e.g. "Found 3 callable
        // methods in 2 classes".
        return new TexualReportLine(MessageFormat.format("Found {0} callable {1} in {2} {3}", callableMethodCount, English.plural("method", callableMethodCount), classCount, English.plural("class", classCount)), MessageVisibility.SHOW_ALWAYS);
    }

    public final List<TexualReportLine> methodGroupLines(MethodGroup classInfo) {
        List<TexualReportLine> lines = new ArrayList<>();


        // Method and count lines come first so that reasons and warnings follow the methods they
        // explain.
        lines.addAll(methodLines(classInfo));

        lines.addAll(reasonsList(classInfo));

        return lines;
    }

    private List<TexualReportLine> reasonsList(MethodGroup classInfo) {
        ArrayList<TexualReportLine> reasonsList = new ArrayList<>();
        // The marker uses the manager's finished count, which matches the last method line of the
        // group once the group is counted; formatProgress asserts it is positive and no more than
        // callableMethodCount.
        String log = formatProgress(reportManager.getFinishedGenerationMethodCount(), callableMethodCount);

        // log the most pressing reason for no tests, if there is one
        reasonsList.addAll(
                reportManager.getMethodGroupCompleteTestCount(classInfo) > 0L
                        ? Collections.emptyList()
                        : reportManager.getMethodGroupReason(classInfo).map(reason -> indentLines(reasonLines(classInfo, reason, MessageVisibility.SHOW_VERBOSE), log)).orElse(Collections.emptyList()));

        // log all messages generated during test generation, if there are any
        List<BaseMessage> testReasons = reportManager.getMethodGroupTestReasonsList(classInfo).stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        // Absent optionals were dropped above; when none remain nothing is emitted, not even the
        // header, otherwise the header and each message's lines all get the indent and progress
        // marker.
        List<TexualReportLine> testReasonsList = testReasons.isEmpty() ? Collections.emptyList() : indentLines(new ArrayList<TexualReportLine>() {{
            add(new TexualReportLine(MessageTemplates.GENERATION_MESSAGES_HEADER, MessageVisibility.SHOW_LOGFILE_ONLY));
            addAll(testReasons.stream().map((BaseMessage reason) -> reasonLines(classInfo, reason, MessageVisibility.SHOW_LOGFILE_ONLY)).flatMap(Collection::stream).collect(Collectors.toList()));
        }}, log);
        reasonsList.addAll(testReasonsList);

        // log all warnings generated during test generation, if there are any
        List<BaseMessage> warnings = reportManager.getMethodGroupWarningsList(classInfo);
        // Same layout as the generation messages: header, then each warning's lines, all log-file
        // only unless reasonLines raises a line to support-only.
        List<TexualReportLine> warningsList = warnings.isEmpty() ? Collections.emptyList() : indentLines(new ArrayList<TexualReportLine>() {{
            if (!warnings.isEmpty()) {
                add(new TexualReportLine(MessageTemplates.WARNINGS_HEADER, MessageVisibility.SHOW_LOGFILE_ONLY));
            }
            addAll(warnings.stream().map((BaseMessage warning) -> reasonLines(classInfo, warning, MessageVisibility.SHOW_LOGFILE_ONLY)).flatMap(Collection::stream).collect(Collectors.toList()));
        }}, log);
        reasonsList.addAll(warningsList);
        return reasonsList;
    }

    private List<TexualReportLine> methodLines(MethodGroup classInfo) {
        List<TexualReportLine> methodLines = new ArrayList<>();
        // Numbers the group's methods so that the last one lands on the finished count; e.g.
        // finished 10 and a group of 3 give markers [8/n], [9/n] and [10/n].
        long methodsAtStart = reportManager.getFinishedGenerationMethodCount() - classInfo.getMethods().size();
        long currentMethod = methodsAtStart;
        for (MethodIdentifier method : classInfo.getMethods()) {
            // Pre-increment so the first method gets methodsAtStart + 1, never methodsAtStart
            // itself.
            String log = formatProgress(++currentMethod, callableMethodCount);
            methodLines.add(new TexualReportLine(MessageFormat.format("    {0} {1}.{2}", log, method.className, method.methodName), MessageVisibility.SHOW_VERBOSE));
        }

        // After the loop currentMethod equals the finished count, so the count lines share the
        // marker of the group's last method.
        String log = formatProgress(currentMethod, callableMethodCount);
        long methodGroupCompleteTestCount = reportManager.getMethodGroupCompleteTestCount(classInfo);
        // Zero counts add no line, so a group without tests shows only its method lines.
        if (methodGroupCompleteTestCount > 0) {
            methodLines.add(methodGroupCountLine(log, MessageTemplates.TESTS_CREATED, methodGroupCompleteTestCount));
        }
        long methodGroupIncompleteTestCount = reportManager.getMethodGroupIncompleteTestCount(classInfo);
        if (methodGroupIncompleteTestCount > 0) {
            methodLines.add(methodGroupCountLine(log, MessageTemplates.PARTIAL_TESTS_CREATED, methodGroupIncompleteTestCount));
        }
        return methodLines;
    }

    public final List<TexualReportLine> classLines(String className) {
        List<TexualReportLine> classLines = new ArrayList<>();
        // The class's position is taken as the number of class names the manager holds, e.g. the
        // third recorded class gets [3/classCount], so call this right after the class is
        // recorded.
        int classNamesIndex = reportManager.getClassNames().size();
        String complete = MessageFormat.format(
                "{0} {1}",
                formatProgress(classNamesIndex, classCount),
                className);
        classLines.add(
                new TexualReportLine(
                        complete,
                        MessageVisibility.SHOW_ALWAYS));
        // Unlike the partial count, the complete count line is always added, even when it is zero.
        long classCompleteTestCount = reportManager.getClassCompleteTestCount(className);
        String prefix = MessageFormat.format(
                "{0}   {1}",
                formatProgress(classNamesIndex, classCount),
                MessageTemplates.TESTS_CREATED);
        String status = MessageFormat.format(
                "{0} {1}",
                prefix,
                classCompleteTestCount);
        classLines.add(
                new TexualReportLine(
                        status,
                        MessageVisibility.SHOW_ALWAYS));
        // Keys are the reasons (an empty Optional for none) and values are line counts, which are
        // summed over all reasons below.
        Map<Optional<BaseMessage>, Long> errorMethodLineNumbers = reportManager.getErrorClassLineNumbers(className);
        if (!errorMethodLineNumbers.isEmpty()) {
            // Example: {reasonA: 4, empty: 1} gives "5 lines"; exactly 1 gives the singular
            // "line".
            long totalNumber = errorMethodLineNumbers.values().stream().mapToLong(Long::longValue).sum();
            classLines.add(new TexualReportLine(MessageFormat.format(
                    "{0}   ({1} {2} uncovered in this class)",
                    formatProgress(classNamesIndex, classCount),
                    totalNumber,
                    totalNumber == 1 ? "line" : "lines"
            ), MessageVisibility.SHOW_SUPPORT_ONLY));
        }
        long classIncompleteTestCount = reportManager.getClassIncompleteTestCount(className);
        if (classIncompleteTestCount > 0) {
            classLines.add(
                    new TexualReportLine(
                            MessageFormat.format(
                                    "{0}   {1} {2}",
                                    formatProgress(classNamesIndex, classCount),
                                    MessageTemplates.PARTIAL_TESTS_CREATED,
                                    classIncompleteTestCount),
                            MessageVisibility.SHOW_ALWAYS));
        }
        return classLines;
    }

    /**
     * Four spaces, the progress marker, three spaces, then the message and its count, matching the
     * indent used by indentLines.
     */
    private static TexualReportLine methodGroupCountLine(String log, String message, long count) {
        return new TexualReportLine(
                MessageFormat.format(
                        "    {0}   {1} {2}",
                        log,
                        message,
                        count),
                MessageVisibility.SHOW_VERBOSE);
    }

    /**
     * Splits multi-line messages into their constituent lines and prefixes each line
     * with an indent and the current progress number.
     */
    private static List<TexualReportLine> indentLines(List<TexualReportLine> reasonLines, String log) {
        // Each line is split on the platform line separator, and every piece keeps the visibility
        // of the line it came from; trailing empty pieces are dropped by String.split.
        return reasonLines.stream()
                .flatMap(errorLine -> {
                    return Stream.of(errorLine.getLine().split(System.lineSeparator()))
                            .map(line -> new TexualReportLine(
                                    MessageFormat.format(
                                            "    {0}   {1}",
                                            log,
                                            line
                                    ),
                                    errorLine.getLoggingDestination()));
                })
                .collect(Collectors.toList());
    }

    /**
     * Provides report lines for the details of a generation reason.
     */
    private List<TexualReportLine> reasonLines(MethodGroup classInfo, BaseMessage message, MessageVisibility verbosity) {
        List<TexualReportLine> reasonLines = new ArrayList<>();
        // A support-only message gets a notice line first, and its title and details are forced to
        // SHOW_SUPPORT_ONLY instead of the caller's verbosity.
        boolean isSupportOnly = messageFormatter.getVisibility(message).equals(MessageVisibility.SHOW_SUPPORT_ONLY);

        if (isSupportOnly) {
            reasonLines.add(new TexualReportLine(MessageTemplates.SUPPORT_ONLY_NOTICE, verbosity));
        }

        reasonLines.add(new TexualReportLine(MessageFormat.format(
                "{0}: {1}",
                messageFormatter.getTitle(message),
                messageFormatter.getDescription(message)
        ), isSupportOnly ? MessageVisibility.SHOW_SUPPORT_ONLY : verbosity));

        MethodIdentifier representativeMethod = classInfo.getRepresentativeMethod();
        // Only the group's representative method is looked up; null means nothing was recorded and
        // the count line is skipped, while an empty list prints "0 lines".
        List<Integer> errorMethodLineNumbers = reportManager.getMethodLineNumbers(representativeMethod);
        if (errorMethodLineNumbers != null) {
            reasonLines.add(new TexualReportLine(MessageFormat.format(
                    "({0} {1} uncovered in this method)",
                    errorMethodLineNumbers.size(),
                    errorMethodLineNumbers.size() == 1 ? "line" : "lines"
            ), MessageVisibility.SHOW_SUPPORT_ONLY));
        }

        // Details are indented two spaces here; callers then pass the whole list through
        // indentLines for the outer prefix.
        reasonLines.addAll(splitLines(messageFormatter.getDetails(message, classInfo), isSupportOnly ? MessageVisibility.SHOW_SUPPORT_ONLY : verbosity));
        return reasonLines;
    }

    /**
     * Splits a multi-line String into report lines and indents each line by 2 spaces.
     */
    private static List<TexualReportLine> splitLines(String message, MessageVisibility verbosity) {
        // The separator is used as a String.split pattern, so trailing empty lines in the details
        // produce no report lines.
        return Stream.of(message.split(System.lineSeparator())).map(s -> new TexualReportLine(MessageFormat.format("  {0}", s), verbosity)).collect(Collectors.toList());
    }

    public final List<TexualReportLine> runSummaryLines() {
        List<TexualReportLine> summary = new ArrayList<>();
        // The empty line separates the summary from the progress lines logged before it.
        summary.add(new TexualReportLine("", MessageVisibility.SHOW_ALWAYS));
        summary.add(new TexualReportLine(MessageTemplates.SUMMARY_TITLE, MessageVisibility.SHOW_ALWAYS));
        summary.add(new TexualReportLine(MessageTemplates.SUMMARY_HEADER, MessageVisibility.SHOW_ALWAYS));
        summary.add(new TexualReportLine(padWithCount(
            MessageTemplates.CALLABLE_METHODS, callableMethodCount),
            MessageVisibility.SHOW_ALWAYS));

        long runCompleteTestCount = reportManager.getRunCompleteTestCount();
        // The double-brace list holds at most one line, added only when complete tests exist.
        summary.addAll(new ArrayList<TexualReportLine>() {{
            if (runCompleteTestCount > 0L) {
                String reason = MessageFormat.format(
                    MessageTemplates.TESTS_CREATED_FORMAT,
                    runCompleteTestCount,
                    English.plural("test", (int)runCompleteTestCount));

                // The padded number is the count stored under the empty-reason key of
                // getRunMethodReasons, or 0 when that key is absent, narrowed to int.
                int withoutReason = (int)(long)reportManager.getRunMethodReasons().entrySet()
                        .stream()
                        .filter(e -> !e.getKey().isPresent()).findFirst().map(Map.Entry::getValue)
                        .orElse(0L);
                add(new TexualReportLine(padWithCount(reason, withoutReason),
                        MessageVisibility.SHOW_ALWAYS));
            }
        }});

        long runIncompleteTestCount = reportManager.getRunIncompleteTestCount();
        summary.addAll(new ArrayList<TexualReportLine>() {{
            if (runIncompleteTestCount > 0L) {
                String reason = MessageFormat.format(
                    MessageTemplates.TESTS_CREATED_FORMAT,
                    runIncompleteTestCount,
                    English.plural("partial test", (int)runIncompleteTestCount));

                // Counts methods with at least one partial test, which becomes the padded number
                // on the partial tests line.
                long withoutTest = reportManager.getMethodIdentifiers().stream()
                    .filter((methodId) -> reportManager.getMethodIncompleteTestCount(methodId) > 0)
                    .count();
                add(new TexualReportLine(padWithCount(reason, (int) withoutTest), MessageVisibility.SHOW_ALWAYS));
            }
        }});

        // Collect all lines per class, and separately the lines of methods that have no reason
        Map<String, Set<Integer>> potentiallyCoveredLinesByClauseAffected = new LinkedHashMap<>();
        // Sets are per class, so a line number shared by methods of the same class is counted
        // once; a method's lines reach the second map only when the method has no reason.
        Map<String, Set<Integer>> untestedLinesByClauseAffected = new LinkedHashMap<>();
        for (MethodIdentifier methodId : reportManager.getMethodIdentifiers()) {
            List<Integer> lineNumbers = reportManager.getMethodLineNumbers(methodId);
            if (lineNumbers != null) {
                String className = methodId.getClassName();
                potentiallyCoveredLinesByClauseAffected.putIfAbsent(className, new LinkedHashSet<>());
                untestedLinesByClauseAffected.putIfAbsent(className, new LinkedHashSet<>());
                potentiallyCoveredLinesByClauseAffected.get(className).addAll(lineNumbers);
                if (!reportManager.getMethodReason(methodId).isPresent()) {
                    untestedLinesByClauseAffected.get(className).addAll(lineNumbers);
                }
            }
        }

        // Example: in class A, f with lines {1,2} and no reason and g with lines {2,3} and a
        // reason give 3 lines found and 2 counted below.
        int totalLinesFound = potentiallyCoveredLinesByClauseAffected.values().stream()
                .mapToInt(Set::size)
                .sum();
        // This total covers only the lines of methods with no reason and is shown as the covered
        // figure.
        int totalLinesCovered = untestedLinesByClauseAffected.values().stream()
                .mapToInt(Set::size)
                .sum();
        summary.add(new TexualReportLine(MessageFormat.format(
            LINE_TO_COVERED_METHODS_INFO, totalLinesCovered, totalLinesFound)
        , MessageVisibility.SHOW_SUPPORT_ONLY));

        summary.add(new TexualReportLine("", MessageVisibility.SHOW_ALWAYS));

        // Three buckets: TestabilityMessage in NOT_VALUABLE_TO_TEST, TestabilityMessage in
        // NOT_TESTABLE, and every non-Testability message; empty keys and other Testability
        // categories fall into none of them.
        Map<Optional<BaseMessage>, Pair<Long, Long>> notValuableToTest = reportManager.getRunMethodReasonsAndLinesAffected().entrySet().stream()
                .filter((Map.Entry<Optional<BaseMessage>, Pair<Long, Long>> entry) ->
                        entry.getKey().isPresent() &&
                                entry.getKey().get() instanceof TestabilityMessage &&
                                ((TestabilityMessage)entry.getKey().get()).category().equals(TestabilityMessage.Category.NOT_VALUABLE_TO_TEST))
                .collect(StreamCollectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        Map<Optional<BaseMessage>, Pair<Long, Long>> notTestable = reportManager.getRunMethodReasonsAndLinesAffected().entrySet().stream()
                .filter((Map.Entry<Optional<BaseMessage>, Pair<Long, Long>> entry) ->
                        entry.getKey().isPresent() &&
                                entry.getKey().get() instanceof TestabilityMessage &&
                                ((TestabilityMessage)entry.getKey().get()).category().equals(TestabilityMessage.Category.NOT_TESTABLE))
                .collect(StreamCollectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        Map<Optional<BaseMessage>, Pair<Long, Long>> other = reportManager.getRunMethodReasonsAndLinesAffected().entrySet().stream()
                .filter((Map.Entry<Optional<BaseMessage>, Pair<Long, Long>> entry) ->
                        entry.getKey().isPresent() && !(entry.getKey().get() instanceof TestabilityMessage))
                .collect(StreamCollectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Sums the first element of each pair, which is also the number printed in front of each
        // reason by sortedReasonLines.
        long notValuableToTestLines = notValuableToTest.values().stream().collect(Collectors.summingLong(Pair::getFirst));
        long notTestableLines = notTestable.values().stream().collect(Collectors.summingLong(Pair::getFirst));
        // The other bucket is counted per method, not from its pairs: methods with no complete
        // tests whose reason is not a TestabilityMessage.
        long otherLines = reportManager.getMethodIdentifiers().stream()
                .filter((MethodIdentifier methodId) ->
                        reportManager.getMethodCompleteTestCount(methodId) == 0 &&
                                reportManager.getMethodReason(methodId).filter(reason -> !(reason instanceof TestabilityMessage)).isPresent())
                .count();
        List<TexualReportLine> notTestedReasons = new ArrayList<TexualReportLine>() {{
            // The whole section, unloadable classes included, appears only when one of the three
            // totals is non-zero; reasonSection still drops any heading whose own total is not
            // positive.
            if (notValuableToTestLines != 0L || notTestableLines != 0L || otherLines != 0L) {
                if (notValuableToTestLines > 0L) {
                    addAll(reasonSection(padWithCount(MessageTemplates.NOT_VALUABLE_TO_TEST_HEADING, (int)notValuableToTestLines), notValuableToTest, notValuableToTestLines));
                }
                if (notTestableLines > 0L) {
                    addAll(reasonSection(padWithCount(MessageTemplates.NOT_TESTABLE_HEADING, (int)notTestableLines), notTestable, notTestableLines));
                }
                addAll(reasonSection(padWithCount(MessageTemplates.NOT_TESTED_OTHER_HEADING, (int)otherLines), other, otherLines));
                // Class names from ClassLoadingMessage reasons, with nulls and duplicates removed,
                // are listed by binary name under their own heading.
                Collection<TexualReportLine> unloadableClasses = reportManager.getAllReasons().stream()
                        .filter((BaseMessage reason) -> reason instanceof ClassLoadingMessage)
                        .map((BaseMessage reason) -> ((ClassLoadingMessage)reason).className)
                        .filter(Objects::nonNull)
                        .distinct()
                        .map(name -> new TexualReportLine(name.getBinaryClassName(), MessageVisibility.SHOW_ALWAYS))
                        .collect(Collectors.toList());
                if (unloadableClasses.size() > 0) {
                    add(new TexualReportLine(MessageTemplates.UNLOADABLE_CLASSES_HEADING, MessageVisibility.SHOW_ALWAYS));
                    addAll(unloadableClasses);
                }
            }
        }};
        summary.addAll(notTestedReasons);

        return summary;
    }

    /**
     * Column at which every padded summary count ends.
     */
    private static final int SUMMARY_COLUMN_WIDTH = 62;

    private static String padWithCount(String message, int count) {
        // The singular string carries a trailing space so that it has the same length as a
        // one-digit plural, keeping the digits in the same column after the space is stripped.
        String countString = count == 1 ? "1 method " : count + " methods";
        // Example: a 40-character message and "12 methods" get 12 spaces to reach 62; a message
        // longer than the column gets no padding and is not cut.
        int allPadding = Math.max(0, SUMMARY_COLUMN_WIDTH - (message.length() + countString.length()));
        StringBuffer paddingString = new StringBuffer(allPadding);
        for (int i = 0; i < allPadding; i++ ) {
            paddingString.append(" ");
        }
        return message + paddingString.toString() + StringUtils.stripEnd(countString, " ");
    }

    private List<TexualReportLine> reasonSection(String heading, Map<Optional<BaseMessage>, Pair<Long, Long>> counts, long lineNumberCount) {
        // Returning an empty list keeps a heading with nothing under it out of the summary.
        if (lineNumberCount <= 0) {
            return Collections.emptyList();
        }
        List<TexualReportLine> reasons = new ArrayList<>();
        reasons.add(new TexualReportLine(heading, MessageVisibility.SHOW_ALWAYS));
        reasons.addAll(sortedReasonLines(counts));
        return reasons;
    }

    private List<TexualReportLine> sortedReasonLines(Map<Optional<BaseMessage>, Pair<Long, Long>> lineCounts) {
        // first sort by the number of methods affected (descending), then by the message title
        return lineCounts.entrySet().stream()
                .sorted(Comparator.comparingLong((Map.Entry<Optional<BaseMessage>, Pair<Long, Long>> e) -> e.getValue().getFirst())
                        .reversed()
                        .thenComparing(e -> messageFormatter.getTitle(e.getKey().get())))
                .flatMap(e -> {
                    // The second element of the pair is shown as the number of lines the reason
                    // affects.
                    long causeOfCount = e.getValue().getSecond();
                    TexualReportLine causeOfLine = new TexualReportLine(MessageFormat.format("    (affects {0} {1})", causeOfCount, causeOfCount == 1 ? "line" : "lines"), MessageVisibility.SHOW_SUPPORT_ONLY);
                    List<TexualReportLine> causeLineForList = new LinkedList<TexualReportLine>() {{ add(causeOfLine); }};
                    Optional<BaseMessage> reason = e.getKey();
                    long count = e.getValue().getFirst();
                    // get() relies on the bucket maps holding only present keys, which the filters
                    // in runSummaryLines ensure.
                    BaseMessage causeReason = reason.get();
                    MessageVisibility flag = messageFormatter.getVisibility(causeReason);
                    // %5d right-aligns counts up to five digits so reason titles start in the same
                    // column.
                    TexualReportLine methodsLine = new TexualReportLine(
                            MessageFormat.format("{0} {1}: {2}",
                                    String.format("%5d", count),
                                    messageFormatter.getTitle(causeReason),
                                    status(causeReason, flag)),
                            flag);
                    List<TexualReportLine> thisLineWithCause = new LinkedList<TexualReportLine>() {{
                        add(methodsLine);
                    }};
                    // Each reason gives two lines: the count and title line at the message's own
                    // visibility, then the support-only line count.
                    return Stream.concat(thisLineWithCause.stream(), causeLineForList.stream());
                })
                .collect(Collectors.toList());
    }

    private String status(BaseMessage reason, MessageVisibility severity) {
        // Support-only reasons show the standard notice in place of their description.
        return severity == MessageVisibility.SHOW_SUPPORT_ONLY ? MessageTemplates.SUPPORT_ONLY_NOTICE : messageFormatter.getDescription(reason);
    }

    private static String formatProgress(long index, long max) {
        // Only checked when assertions are enabled; without them a zero index still formats.
        assert 0 < index && index <= max : String.format("Expected 0 < current <= expected, but found 0 < %d <= %d", index, max);
        final int indexLength = Long.toString(index).length();
        final int maxLength = Long.toString(max).length();
        final int maxPadding = maxLength - indexLength;
        // The "#" pattern prints plain digits without grouping separators, so 1000 appears as 1000
        // rather than 1,000.
        final String progress = MessageFormat.format("[{0,number,#}/{1,number,#}]", index, max);
        // Left padding gives every marker the width of "[max/max]"; e.g. index 7 of 120 becomes
        // two spaces plus "[7/120]", the same width as "[120/120]".
        return StringUtils.leftPad(progress, progress.length() + maxPadding);
    }
}
