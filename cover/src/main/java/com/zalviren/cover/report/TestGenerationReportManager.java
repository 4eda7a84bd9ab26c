package com.zalviren.cover.report;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.adt.MultiMap;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Keeps track of test generation events and can report them in various forms.
 */
public class TestGenerationReportManager {
    private final Map<MethodIdentifier, Optional<BaseMessage>> methodReasons = new
            LinkedHashMap<>();
    private final MultiMap<MethodIdentifier, Optional<BaseMessage>> methodTestReasonMap = new
            MultiMap<>();
    private final MultiMap<MethodIdentifier, BaseMessage> methodWarningMap = new
            MultiMap<>();
    private final Map<MethodIdentifier, Optional<BaseMessage>> methodTestabilities = new
            LinkedHashMap<>();
    private final Map<MethodIdentifier, Long> methodSkeletonCounts = new
            LinkedHashMap<>();
    private final Map<MethodIdentifier, List<Integer>> methodLineNumbers = new
            LinkedHashMap<>();
    private final Map<MethodGroup, Optional<BaseMessage>> groupReasons = new
            LinkedHashMap<>();
    private final MultiMap<MethodGroup, Optional<BaseMessage>> groupTestReasonMap
            = new
            MultiMap<>();
    private final MultiMap<MethodGroup, BaseMessage> groupWarningMap = new
            MultiMap<>();
    private final Map<MethodGroup, Long> groupSkeletonCounts = new
            LinkedHashMap<>();
    private final MultiMap<String, Optional<BaseMessage>> classMethodReasonMap =
            new MultiMap<>();
    private final MultiMap<String, Optional<BaseMessage>> classTestReasonMap = new MultiMap<>();
    private final MultiMap<String, BaseMessage> classWarningMap = new MultiMap<>();
    private final MultiMap<String, Optional<BaseMessage>> classTestabilityMap = new MultiMap<>();
    private final Map<String, Long> classSkeletonCounts = new LinkedHashMap<>();
    private final List<Optional<BaseMessage>> runMethodReasons = new ArrayList<>();
    private final List<Optional<BaseMessage>> runTestReasons = new ArrayList<>();
    private final List<BaseMessage> runWarnings = new ArrayList<>();
    private final List<Optional<BaseMessage>> runMethodTestabilities = new
            ArrayList<>();
    private long runSkeletonCount = 0;

    /** Resets all recorded stats.
     */
    public final void reset() {

        // Every recording structure must be cleared here. A new field left out of this method
        // would carry stats over from the previous run.
        methodReasons.clear();
        methodTestReasonMap.clear();
        methodWarningMap.clear();
        methodTestabilities.clear();
        methodSkeletonCounts.clear();
        methodLineNumbers.clear();

        groupReasons.clear();
        groupTestReasonMap.clear();
        groupWarningMap.clear();
        groupSkeletonCounts.clear();

        classMethodReasonMap.clear();
        classTestReasonMap.clear();
        classWarningMap.clear();
        classTestabilityMap.clear();
        classSkeletonCounts.clear();

        runMethodReasons.clear();
        runTestReasons.clear();
        runWarnings.clear();
        runMethodTestabilities.clear();
        runSkeletonCount = 0;

    }

    /**
     * Records the method's line numbers, given the resolver function.
     *
     * @param methods        all methods in the report
     * @param lineNumberFunc to resolve a method's line numbers
     */
    public void setMethodLineNumbers(Collection<MethodIdentifier> methods,
                                     Function<MethodIdentifier, List<Integer>>
                                             lineNumberFunc) {
        // Only resolve methods not registered yet
        methods
                .stream()
                .filter(method -> !methodLineNumbers.containsKey(method))
                .forEach(method ->
                        methodLineNumbers
                                .putIfAbsent(method, lineNumberFunc.apply(method)));
    }

    /**
     * Records the method's line numbers, given the resolver function.
     *
     * @param method         of interest
     * @param lineNumberFunc to resolve line numbers of method
     */
    public void setMethodLineNumbers(MethodIdentifier method,
                                     Function<MethodIdentifier, List<Integer>> lineNumberFunc) {
        // The resolver is applied before putIfAbsent. It runs even when the method is already
        // recorded, and its result is then discarded.
        methodLineNumbers
                .putIfAbsent(method, lineNumberFunc.apply(method));
    }

    /**
     * Records the result of the method's testability analysis
     *
     * @param methodTestability  of interest
     * @param testabilityMessage the testability message
     */
    public void setMethodTestability(MethodIdentifier methodTestability,
                                     Optional<BaseMessage> testabilityMessage) {
        // Add the new entry into the combined class-method map.
        methodTestabilities.putIfAbsent(methodTestability, testabilityMessage);
        classTestabilityMap
                .put(methodTestability.getClassName(), testabilityMessage);
        runMethodTestabilities.add(testabilityMessage);
    }

    /**
     * Records the result of testing the method.
     *
     * @param methodOfInterest  of interest
     * @param testGenerationMsg the reason why the test generation ended its
     *                          attempt to solve the method given
     */
    public void setMethodReason(MethodIdentifier methodOfInterest,
                                Optional<BaseMessage> testGenerationMsg) {
        // The first reason recorded for a method wins. The class and run lists below still grow on
        // every call, so calling twice for one method makes their counts exceed the number of
        // distinct methods.
        methodReasons.putIfAbsent(methodOfInterest, testGenerationMsg);
        classMethodReasonMap.put(methodOfInterest.getClassName(), testGenerationMsg);
        runMethodReasons.add(testGenerationMsg);
    }

    /**
     * Records the result of testing a group of methods.
     *
     * @param groupOfInterest   of interest
     * @param testGenerationMsg the reason why the test generation ended its
     *                          attempt to solve the method group given
     */
    public void setMethodGroupReason(MethodGroup groupOfInterest,
                                     Optional<BaseMessage> testGenerationMsg) {
        // Only the first reason is kept per group and per method. The loop still appends to the
        // class and run lists on every call, so the same group reported twice is counted twice in
        // run totals.
        groupReasons.putIfAbsent(groupOfInterest, testGenerationMsg);
        groupOfInterest.getMethods().forEach(
                method -> {
                    // A method that already has its own reason from setMethodReason keeps it. The
                    // group reason does not overwrite it.
                    methodReasons.putIfAbsent(method, testGenerationMsg);
                    classMethodReasonMap.put(method.getClassName(), testGenerationMsg);
                    runMethodReasons.add(testGenerationMsg);
                });
    }

    /**
     * Records the generation of a skeleton for the method group.
     *
     * @param methodGroup of interest
     */
    public final void recordGroupSkeleton(final MethodGroup methodGroup) {
        groupSkeletonCounts.merge(methodGroup, 1L, Long::sum);
        methodGroup.getMethods().forEach(
                method -> methodSkeletonCounts.merge(method, 1L, Long::sum));
        // This counts one skeleton per group, not per method. A group of 4 methods adds 1 here and
        // 1 to each of its 4 method counts.
        runSkeletonCount += 1;
        classSkeletonCounts.merge(methodGroup.getClassName(), 1L, Long::sum);
    }

    /**
     * Records the reason that a test in regard to the method group has been
     * generated.
     *
     * @param methodGroup    of interest
     * @param testCreatedMsg a message on the test creation
     */
    public final void recordGroupReason(final MethodGroup methodGroup,
                                        final Optional<BaseMessage> testCreatedMsg) {
        groupTestReasonMap.put(methodGroup, testCreatedMsg);
        classTestReasonMap.put(methodGroup.getClassName(), testCreatedMsg);
        runTestReasons.add(testCreatedMsg);
        // Each method in the group receives the group's message, so per-method complete and
        // incomplete counts mirror the group's.
        methodGroup.getMethods().forEach(
                method -> methodTestReasonMap.put(method, testCreatedMsg));
    }

    /**
     * Records a warning message in regard to a method group.
     *
     * @param methodGroup of interest
     * @param message     the warning message
     */
    public final void recordGroupWarning(final MethodGroup methodGroup,
                                         final BaseMessage message) {
        groupWarningMap.put(methodGroup, message);
        methodGroup.getMethods()
                .forEach(method -> methodWarningMap.put(method, message));
        classWarningMap.put(methodGroup.getClassName(), message);
        runWarnings.add(message);
    }

    // Accessors for the combined test run stats

    /**
     * {@code runMethodTestabilities} is updated with one entry each time
     * {@code setMethodTestability} is called during a run.
     *
     * @return the number of methods in this run
     */
    public long getRunMethodsCount() {
        return runMethodTestabilities.size();
    }

    /**
     * {@code methodTestabilities} is updated with exactly one entry for each
     * method we obtain a testability using {@code setMethodTestability}.
     *
     * @return all the methods identifiers we've seen so far
     */
    public Set<MethodIdentifier> getMethodIdentifiers() {
        // This is the live key set of the map, so it reflects later recordings and reset().
        // Removing from it also removes the testability.
        return methodTestabilities.keySet();
    }

    /**
     * {@code groupReasons} is updated with exactly one entry for each
     * group passed to {@code setMethodGroupReason}.
     *
     * @return all the method groups we've seen so far
     */
    public Set<MethodGroup> getMethodGroups() {
        return groupReasons.keySet();
    }

    public long getFinishedGenerationMethodCount() {
        // A method is counted once for each distinct group it belongs to.
        return groupReasons.keySet().stream().collect(
                Collectors.summingLong(it -> it.getMethods().size()));
    }

    /**
     * @return all the class names we've seen so far
     */
    public Set<String> getClassNames() {
        // Only classes that had a testability recorded appear here. A class that only has reasons
        // or warnings is not listed.
        return classTestabilityMap.asMap().keySet();
    }

    /**
     * @return every reason we've seen thus far
     */
    public List<BaseMessage> getAllReasons() {
        List<BaseMessage> reasons = new ArrayList<>();
        // The result order is group test reasons, then final group reasons, then warnings. Empty
        // Optionals are dropped and duplicates are kept.
        reasons.addAll(groupTestReasonMap.asMap().values().stream()
                .flatMap(List::stream)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList()));
        reasons.addAll(groupReasons.values().stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList()));
        reasons.addAll(runWarnings);
        return reasons;
    }

    /**
     * @return the methods run reasons we've seen thus far, along with counts
     */
    public Map<Optional<BaseMessage>, Long> getRunMethodReasons() {
        return countOccurrences(runMethodReasons);
    }

    /**
     * @return the methods run reasons we've seen thus far, along with counts
     * and the number of affected lines.
     */
    public Map<Optional<BaseMessage>, Pair<Long, Long>> getRunMethodReasonsAndLinesAffected() {
        Map<Optional<BaseMessage>, Pair<Long, Long>> result =
                new LinkedHashMap<>();
        Map<Optional<BaseMessage>, Long> reasonCounts =
                getRunMethodReasons();
        Map<Optional<BaseMessage>, Long> linesAffected =
                new LinkedHashMap<>();
        for (Map.Entry<MethodIdentifier, Optional<BaseMessage>> entry : methodReasons.entrySet()) {
            MethodIdentifier method = entry.getKey();
            Optional<BaseMessage> reason = entry.getValue();

            List<Integer> lines = getMethodLineNumbers(method);
            // Line counts come from methodReasons, which keeps only the first reason per method,
            // while reasonCounts counts every call. With A (3 lines) and B (2 lines) both recorded
            // once under reason R, R maps to (2, 5).
            linesAffected.compute(reason, (optional, value) -> {
                long actual = value != null ? value : 0L;
                // getMethodLineNumbers can still yield null when the resolver stored a null list,
                // because getOrDefault falls back only for absent keys.
                return actual + (lines != null ? lines.size() : 0);
            });
        }
        for (Map.Entry<Optional<BaseMessage>, Long> entry : reasonCounts.entrySet()) {
            Optional<BaseMessage> reason = entry.getKey();
            // Every methodReasons entry was also appended to runMethodReasons, so every reason
            // that has lines also has a count here. The default of 0 covers reasons whose methods
            // have no line numbers.
            result.put(reason, Pair.of(entry.getValue(), linesAffected.getOrDefault(reason, 0L)));
        }

        return result;
    }

    /**
     * @return a list of the tests seen thus far, along with counts
     */
    public Map<Optional<BaseMessage>, Long> getRunTestReasons() {
        return countOccurrences(runTestReasons);
    }

    /**
     * @return the number of complete tests seen thus far
     */
    public long getRunCompleteTestCount() {
        return countCompleteTests(runTestReasons);
    }

    /**
     * @return the number of partial tests seen thus far
     */
    public long getRunIncompleteTestCount() {
        return countIncompleteTests(runTestReasons);
    }

    /**
     * @return the number of skeleton tests seen thus far
     */
    public long getRunSkeletonTestCount() {
        return runSkeletonCount;
    }

    /**
     * @return a list of the methods testabilities seen thus far, along with
     * counts
     */
    public Map<Optional<BaseMessage>, Long> getRunMethodTestabilities() {
        return countOccurrences(runMethodTestabilities);
    }

    /**
     * @return a list of total project warnings
     */
    public Map<BaseMessage, Long> getRunWarnings() {
        return countOccurrences(runWarnings);
    }

    // Accessors for per-class test stats

    /**
     * @param className class name of interest
     * @return the per method reasons we've seen thus far, along with counts
     */
    public Map<Optional<BaseMessage>, Long> getClassMethodReasons(String className) {
        return countOccurrences(classMethodReasonMap.get(className));
    }

    /**
     * @param className class name of interest
     * @return the per group tests seen thus far, along with counts
     */
    public Map<Optional<BaseMessage>, Long> getClassTestReasons(String className) {
        // A class with no recorded tests yields an empty map.
        return countOccurrences(classTestReasonMap.get(className));
    }

    /**
     * @param className class name of interest
     * @return the number of complete tests seen thus far
     */
    public long getClassCompleteTestCount(String className) {
        return countCompleteTests(classTestReasonMap.get(className));
    }

    /**
     * @param className class name of interest
     * @return the number of partial tests seen thus far
     */
    public long getClassIncompleteTestCount(String className) {
        return countIncompleteTests(classTestReasonMap.get(className));
    }

    /**
     * @param className class name of interest
     * @return the number of skeleton tests seen thus far
     */
    public long getClassSkeletonTestCount(String className) {
        // This check avoids unboxing a null Long for an unknown class. Unknown classes report
        // zero.
        if (!classSkeletonCounts.containsKey(className)) {
            return 0L;
        }
        return classSkeletonCounts.get(className);
    }

    /**
     * @param className class name of interest
     * @return the per method testabilities we've seen thus far, along with
     * counts
     */
    public Map<Optional<BaseMessage>, Long> getClassMethodTestabilities(String className) {
        return countOccurrences(classTestabilityMap.get(className));
    }

    /**
     * @param className class name of interest
     * @return warnings per class
     */
    public Map<BaseMessage, Long> getClassWarnings(String className) {
        return countOccurrences(classWarningMap.get(className));
    }

    // Accessors for per-method-group test stats

    /**
     * @return total generated tests per method group
     */
    public Map<MethodGroup, Long> getMethodGroupTestsCount() {
        // Each recorded test is counted, complete (empty) ones included. Groups without any
        // recorded test are absent, not zero.
        return groupTestReasonMap.asMap().entrySet().stream().collect(StreamCollectors.toMap(Map.Entry::getKey, tests -> tests.getValue().stream().count()));
    }

    /**
     * @param methodGroup of interest
     * @return the reason recorded for the method group
     */
    public Optional<BaseMessage> getMethodGroupReason(final MethodGroup
                                                              methodGroup) {
        // groupReasons stores Optionals, so null here means the group was never recorded, not that
        // it had no reason.
        final Optional<BaseMessage> reason = groupReasons.get(methodGroup);

        if (reason == null) {
            // An unrecorded group yields a synthetic UnexpectedMessage instead of null or empty.
            // Empty would have read as a successful result.
            return Optional.of(
                    new UnexpectedMessage("Expected that reason has been recorded for " +
                            methodGroup));
        }

        return reason;
    }

    /**
     * @param methodGroup of interest
     * @return testing results/attempts along with counts
     */
    public Map<Optional<BaseMessage>, Long> getMethodGroupTestReasons(final MethodGroup
                                                                              methodGroup) {
        // A group with no recorded tests yields an empty map.
        return countOccurrences(groupTestReasonMap.get(methodGroup));
    }

    /**
     * @param methodGroup of interest
     * @return testing results/attempts
     */
    public List<Optional<BaseMessage>> getMethodGroupTestReasonsList(MethodGroup methodGroup) {
        List<Optional<BaseMessage>> ans = groupTestReasonMap.get(methodGroup);
        // An unknown group yields an immutable empty list instead of null.
        return ans != null ? ans : Collections.emptyList();
    }

    /**
     * @param methodGroup of interest
     * @return the number of complete tests seen thus far
     */
    public long getMethodGroupCompleteTestCount(final MethodGroup
                                                        methodGroup) {
        return countCompleteTests(groupTestReasonMap.get(methodGroup));
    }

    /**
     * @param methodGroup of interest
     * @return the number of incomplete tests seen thus far
     */
    public long getMethodGroupIncompleteTestCount(final MethodGroup
                                                          methodGroup) {
        return countIncompleteTests(groupTestReasonMap.get(methodGroup));
    }

    /**
     * @param methodGroup of interest
     * @return the number of skeleton tests seen thus far
     */
    public long getMethodGroupSkeletonTestCount(MethodGroup methodGroup) {
        // Unknown groups report zero instead of unboxing null.
        if (!groupSkeletonCounts.containsKey(methodGroup)) {
            return 0L;
        }
        return groupSkeletonCounts.get(methodGroup);
    }

    /**
     * @param methodGroup of interest
     * @return testing warnings along with counts
     */
    public Map<BaseMessage, Long> getMethodGroupWarnings(MethodGroup
                                                                 methodGroup) {
        return countOccurrences(groupWarningMap.get(methodGroup));
    }

    /**
     * @param methodGroup of interest
     * @return testing warnings
     */
    public List<BaseMessage> getMethodGroupWarningsList(MethodGroup
                                                                methodGroup) {
        List<BaseMessage> ans = groupWarningMap.get(methodGroup);
        // An unknown group yields an immutable empty list. A known group yields the stored list
        // itself.
        return ans != null ? ans : Collections.emptyList();
    }

    // Accessors for per-method test stats

    public List<Integer> getMethodLineNumbers(final MethodIdentifier methodOfInterest) {
        // A method never resolved yields an immutable empty list, but a method whose resolver
        // returned null yields null.
        return methodLineNumbers.getOrDefault(methodOfInterest, Collections.emptyList());
    }

    /**
     * @param methodOfInterest of interest
     * @return the result of the method's final testing attempt
     */
    public Optional<BaseMessage> getMethodReason(final MethodIdentifier
                                                         methodOfInterest) {
        final Optional<BaseMessage> reason = methodReasons.get(methodOfInterest);

        // As with groups, an unrecorded method is reported as an unexpected failure rather than as
        // success.
        if (reason == null) {
            return Optional.of(new UnexpectedMessage
                    ("Creating tests was not successful but there is no failure reason for " +
                            methodOfInterest));
        }

        return reason;
    }

    /**
     * @param methodOfInterest of interest
     * @return testing results/attempts along with counts
     */
    public Map<Optional<BaseMessage>, Long> getMethodTestReasons(final MethodIdentifier
                                                                         methodOfInterest) {
        return countOccurrences(methodTestReasonMap.get(methodOfInterest));
    }

    /**
     * @param methodOfInterest of interest
     * @return the number of complete tests seen thus far
     */
    public long getMethodCompleteTestCount(final MethodIdentifier
                                                   methodOfInterest) {
        return countCompleteTests(methodTestReasonMap.get(methodOfInterest));
    }

    /**
     * @param className class name of interest
     * @return the number of affected lines per failure reason
     */
    public Map<Optional<BaseMessage>, Long> getErrorClassLineNumbers(String className) {
        // Only methods of this class with a present reason are kept. Complete results contribute
        // no lines, so every key in the result is a present Optional.
        final Map<MethodIdentifier, BaseMessage> collect = methodReasons
                .entrySet()
                .stream()
                .filter(e -> e.getKey().getClassName().equals(className))
                .filter(e -> e.getValue().isPresent())
                .collect(Collectors.toMap(Map.Entry::getKey, o -> o.getValue().get()));

        final Map<Optional<BaseMessage>, Long> result = new LinkedHashMap<>();
        for (final Map.Entry<MethodIdentifier, BaseMessage> entry : collect.entrySet()) {
            // Lines of all methods sharing one reason are summed. Two methods with 4 and 6 lines
            // under reason R give R → 10.
            result.compute(Optional.of(entry.getValue()), (o, aLong) -> {
                final List<Integer> lineNumbers = getMethodLineNumbers(
                        entry.getKey());
                // As above, a stored null list counts as zero lines.
                final long count = lineNumbers != null ?
                        lineNumbers.size() : 0L;
                return aLong == null ? count : aLong + count;
            });
        }
        return result;
    }

    /**
     * @param methodOfInterest of interest
     * @return the number of partial tests seen thus far
     */
    public long getMethodIncompleteTestCount(final MethodIdentifier
                                                     methodOfInterest) {
        return countIncompleteTests(methodTestReasonMap.get(methodOfInterest));
    }

    /**
     * @param methodOfInterest of interest
     * @return the number of skeleton tests seen thus far
     */
    public long getMethodSkeletonTestCount(MethodIdentifier methodOfInterest) {
        // Unknown methods report zero instead of unboxing null.
        if (!methodSkeletonCounts.containsKey(methodOfInterest)) {
            return 0L;
        }
        return methodSkeletonCounts.get(methodOfInterest);
    }

    /**
     * @param methodOfInterest of interest
     * @return the result of the method's testability analysis
     */
    public Optional<BaseMessage> getMethodTestability(final MethodIdentifier
                                                              methodOfInterest) {
        final Optional<BaseMessage> testability = methodTestabilities.get(methodOfInterest);

        // The assertion only fires with assertions enabled. Otherwise an unrecorded method returns
        // null here.
        assert testability != null : "expected that testability has been " +
                "recorded for " + methodOfInterest;
        return testability;
    }

    /**
     * @param methodOfInterest of interest
     * @return testing warnings along with counts
     */
    public Map<BaseMessage, Long> getMethodWarnings(MethodIdentifier methodOfInterest) {
        return countOccurrences(methodWarningMap.get(methodOfInterest));
    }

    // Misc Utilities

    public static Map<String, Long> groupByClassName(Map<Optional<BaseMessage>,
            Long> groupedMessages,
                                                     MessageFormatter resolver) {

        // Complete results fall under the resolver's default name.
        return groupByNameOrDefault(
                groupedMessages, resolver.getDefaultName(), resolver);
    }

    public static Map<String, Long> groupByNameOrDefault(Map<Optional<BaseMessage>, Long> groupedMessages,
                                                         String defaultResult,
                                                         MessageFormatter resolver) {

        // An empty Optional, meaning a complete result, is keyed under defaultResult instead of
        // being resolved.
        return groupedMessages
                .entrySet()
                .stream()
                .collect(StreamCollectors.toMap(
                        // Group messages by resolved name
                        x -> x.getKey()
                                .map(resolver::resolve)
                                .orElse(defaultResult),
                        // Get the error count per key, a {@code Long}.
                        e -> e.getValue()));
    }

    private static <T> Map<T, Long> countOccurrences(List<T> x) {
        // Null input, such as a key never recorded, yields an immutable empty map so callers need
        // no null checks.
        if (x == null) {
            return Collections.emptyMap();
        }
        // groupingBy builds a hash map, so the recording order of messages is not kept in the
        // result.
        return x.stream().collect(Collectors.groupingBy(Function.identity(),
                Collectors.counting()));
    }

    private static long countCompleteTests(List<Optional<BaseMessage>> tests) {
        // Null input counts as zero tests.
        if (tests == null) {
            return 0L;
        }
        // An empty Optional is the marker of a complete test. Any present message, even one that
        // is not an error, makes the test count as incomplete.
        return tests.stream().filter(optional -> !optional.isPresent()).count();
    }

    private static long countIncompleteTests(List<Optional<BaseMessage>>
                                                     tests) {
        // Null input counts as zero tests.
        if (tests == null) {
            return 0L;
        }
        return tests.stream()
                .filter(Optional::isPresent)
                .count();
    }
}
