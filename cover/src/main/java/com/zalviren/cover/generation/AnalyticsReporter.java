/*
 * Turns generation callbacks into telemetry. onBeginGeneration resets the shared
 * TestGenerationReportManager and starts the clock. The per-group and per-method callbacks record
 * reasons, warnings, skeletons, line numbers and testability in that manager. onFinishGeneration
 * reads the run totals back and sends one summary event with the elapsed time. logThrowable sends
 * a separate failure event for BaseException errors, and the skeletonOnly flag picks the event
 * names in both places. onBeginGeneration must run before onFinishGeneration so that startTime is
 * set.
 */
package com.zalviren.cover.generation;

import com.zalviren.cover.analytics.reporting.TelemetryEvents;
import com.zalviren.cover.analytics.reporting.TelemetrySink;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.AnalysisCancelledMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.report.TestGenerationReportManager;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

/** AnalyticsReporter is a class that reports the analytics of test generation. */
public final class AnalyticsReporter implements GenerationListener {
  private final TelemetrySink analytics;
  private final TestGenerationReportManager reportManager;
  /**
   * Chooses the write-skeleton-tests event names over the write-tests ones, for both the summary
   * event and the failure event.
   */
  private final boolean skeletonOnly;
  /**
   * Not used directly here; it is only passed on to the report manager's grouping and to failure
   * event creation.
   */
  private final MessageFormatter analysisOptions;
  /**
   * Set only in onBeginGeneration; onFinishGeneration fails with a NullPointerException in
   * Duration.between if that never ran.
   */
  private Instant startTime;

  public AnalyticsReporter(
      TelemetrySink analytics,
      TestGenerationReportManager reportManager,
      MessageFormatter analysisOptions,
      boolean skeletonOnly) {
    this.analytics = analytics;
    this.reportManager = reportManager;
    this.skeletonOnly = skeletonOnly;
    this.analysisOptions = analysisOptions;
  }

  @Override
  public final void onBeginGeneration(List<MethodIdentifier> methods) {
    // Resets the report manager and starts the clock that onFinishGeneration measures the run duration
    // from.
    reportManager.reset();
    startTime = Instant.now();
  }

  @Override
  public final void onOutputTest(
      MethodGroup group, Optional<BaseMessage> message, boolean isSkippedTest) {
    // Every output test records its group reason; only a skipped one is also recorded as a
    // skeleton for that group.
    reportManager.recordGroupReason(group, message);
    if (isSkippedTest) {
      reportManager.recordGroupSkeleton(group);
    }
  }

  @Override
  public final void onFinishGenerationForMethodGroup(
      MethodGroup methodGroup, Optional<BaseMessage> message, boolean isSkippedTest) {
    // isSkippedTest is ignored here, unlike in onOutputTest.
    reportManager.setMethodGroupReason(methodGroup, message);
  }

  @Override
  public final void onWarningForMethodGroup(MethodGroup methodGroup, BaseMessage message) {
    reportManager.recordGroupWarning(methodGroup, message);
  }

  @Override
  public final void onReportLineNumbersForMethod(
      MethodIdentifier method, Function<MethodIdentifier, List<Integer>> lineNumbers) {
    reportManager.setMethodLineNumbers(method, lineNumbers);
  }

  @Override
  public final void onReportTestabilityForMethod(MethodIdentifier method, TestabilityMessage testability) {
    // Optional.of throws NullPointerException on a null argument, so callers must pass a non-null
    // testability.
    reportManager.setMethodTestability(method, Optional.of(testability));
  }

  /** Sends the run summary unless the run ended with a message other than a cancellation. */
  @Override
  public final void onFinishGeneration(Optional<BaseMessage> message) {
    if (message.isPresent() && !(message.get() instanceof AnalysisCancelledMessage)) {
      return;
    }
    final Duration duration = Duration.between(startTime, Instant.now());
    // A TreeMap keeps the property keys sorted, so iterating the properties follows key order no
    // matter how the groupings were built.
    final TreeMap<String, Number> properties = new TreeMap<>();
    // Method reasons and test reasons are grouped the same way, and the two prefixes keep a key
    // that appears in both groupings from overwriting the other: a grouping key Foo becomes
    // method-Foo and test-Foo.
    properties.putAll(
        AnalyticsReporter.prefixKeys(
                TestGenerationReportManager.groupByClassName(
                    reportManager.getRunMethodReasons(), analysisOptions),
                "method-"));
    properties.putAll(
        AnalyticsReporter.prefixKeys(
                TestGenerationReportManager.groupByClassName(
                    reportManager.getRunTestReasons(), analysisOptions),
                "test-"));
    // The four counts are added after the prefixed groupings; their unprefixed names cannot clash
    // with keys that start with method- or test-.
    properties.put("MethodsAnalyzed", reportManager.getRunMethodsCount());
    properties.put("TestsGeneratedCount", reportManager.getRunCompleteTestCount());
    properties.put("IncompleteTestsGeneratedCount", reportManager.getRunIncompleteTestCount());
    properties.put("SkeletonTestsGeneratedCount", reportManager.getRunSkeletonTestCount());
    if (skeletonOnly) {
      analytics.send(
          TelemetryEvents.createEventWithDuration(
              "com.zalviren.cover.write-skeleton-tests-complete", duration, properties));
    } else {
      analytics.send(
          TelemetryEvents.createEventWithDuration(
              "com.zalviren.cover.write-tests-complete", duration, properties));
    }
  }

  /**
   * Rebuilds the map with prefix prepended to each key and the values unchanged; keys of the
   * source map are distinct, so the prefixed keys stay distinct too.
   */
  private static <V> Map<String, V> prefixKeys(Map<String, V> original, String prefix) {
    return original.entrySet().stream()
        .collect(
            StreamCollectors.toMap(
                entry -> prefix + entry.getKey(), Map.Entry::getValue));
  }

  /**
   * Overrides the LegacyLogListener default, which forwards to debug. Here only a BaseException
   * produces an event, built from its base message. Any other throwable, along with sessionId and
   * message, is dropped.
   */
  @Override
  public final void logThrowable(String sessionId, String message, Throwable throwable) {
    if (throwable instanceof BaseException) {
      analytics.send(
          TelemetryEvents.createNamedFailureEvent(
              ((BaseException) throwable).getBaseMessage(),
              skeletonOnly
                  ? "com.zalviren.cover.write-skeleton-tests-failure"
                  : "com.zalviren.cover.write-tests-failure",
              analysisOptions));
    }
  }
}
