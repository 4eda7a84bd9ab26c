/*
 * Records each coverage and test-generation callback as a typed event object, so that a run can be
 * saved as JSON and later played back against a real listener. Each callback method appends one
 * immutable event to the shared recordedEvents list. toJson writes the list and then clears it,
 * fromJson rebuilds a listener from such JSON, and replay walks the events in recorded order.
 * During replay, each event calls either the TestCaseProductionListener or the ChangeSetSink, or
 * nothing. Callbacks must come before toJson, because serializing empties the list.
 */
package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.json.ObjectMapperFactory;
import com.zalviren.cover.commons.listeners.TestCaseProductionListener;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.timer.TimeSeries;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.github.difflib.patch.AbstractDelta;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import lombok.SneakyThrows;
import lombok.val;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Every CoverageContext callback here is final and only appends to recordedEvents, except
 * onReportLineNumbersForMethod, which records nothing; no callback forwards anything at the time
 * it is called.
 */
public class RecordingListener implements CoverageContext {
  @JsonProperty("events")
  public final List<RecordedEvent> recordedEvents;

  /**
   * Replays synchronously in list order, and both targets are passed to every event, so listener
   * calls and sink calls keep their original interleaving; an empty list makes no calls at all.
   */
  public final void replay(
      TestCaseProductionListener testGenListener,
      ChangeSetSink testSink) {
    // Each event decides for itself which target it calls: OnOutputFragment and OnSkeletonMessage
    // call the sink, the three verification and output-test events do nothing, and the rest call
    // the listener.
    for (val e : recordedEvents) {
      e.replay(testGenListener, testSink);
    }
  }

  @JsonTypeInfo(
      use = JsonTypeInfo.Id.NAME,
      include = JsonTypeInfo.As.PROPERTY,
      property = "type")
  @JsonSubTypes({
    // A new event class needs both an entry here and a @JsonTypeName, or Jackson cannot map its
    // "type" name back to the class when reading.
    @JsonSubTypes.Type(value = OnBeginGeneration.class),
    @JsonSubTypes.Type(value = OnBeginGenerationForClass.class),
    @JsonSubTypes.Type(value = OnBeginGenerationForMethodGroup.class),
    @JsonSubTypes.Type(value = OnWarningForMethodGroup.class),
    @JsonSubTypes.Type(value = OnTestGenerated.class),
    @JsonSubTypes.Type(value = OnFinishGenerationForMethodGroup.class),
    @JsonSubTypes.Type(value = OnFinishGenerationForClass.class),
    @JsonSubTypes.Type(value = OnFinishGeneration.class),
    @JsonSubTypes.Type(value = OnTimingsSingle.class),
    @JsonSubTypes.Type(value = OnTimingsMultiple.class),
    @JsonSubTypes.Type(value = OnBeginVerification.class),
    @JsonSubTypes.Type(value = OnFinishedVerification.class),
    @JsonSubTypes.Type(value = OnOutputTest.class),
    @JsonSubTypes.Type(value = OnOutputFragment.class),
    @JsonSubTypes.Type(value = OnIndexingTimings.class),
    @JsonSubTypes.Type(value = OnReportTestabilityForMethod.class),
    @JsonSubTypes.Type(value = OnSkeletonMessage.class)
  })
  interface RecordedEvent {
    // Receives both targets so that a single loop in RecordingListener.replay can serve events
    // meant for either the listener or the sink.
    void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink);
  }

  /**
   * A new mapper is built on every call, and both toJson and fromJson use this method, so writing
   * and reading share the same factory settings and modules.
   */
  @VisibleForTesting
  private static ObjectMapper objectMapper() {
    ObjectMapper objectMapper = ObjectMapperFactory.createObjectMapper();
    objectMapper.registerModule(new DeltaJacksonModule());
    // Jdk8Module lets Jackson read and write the Optional<BaseMessage> fields that several events
    // hold (reason, exception, skeletonMessage).
    objectMapper.registerModule(new Jdk8Module());
    return objectMapper;
  }

  @SneakyThrows
  public final String toJson() {
    val result = objectMapper().writeValueAsString(this);
    // Clearing after the write means each call returns only the events recorded since the previous
    // call, and a second call with no new callbacks yields an empty "events" array; clearing
    // before the write would always emit an empty array.
    recordedEvents.clear();
    return result;
  }

  @SneakyThrows
  public static RecordingListener fromJson(String json) {
    return objectMapper().readValue(json, RecordingListener.class);
  }

  /**
   * Used by Jackson in fromJson; the list is stored as given, so later callbacks append to it and
   * toJson clears it, which requires that list to be mutable.
   */
  @JsonCreator
  RecordingListener(@JsonProperty("events") List<RecordedEvent> recordedEvents) {
    this.recordedEvents = recordedEvents;
  }

  /**
   * Starts with a mutable, empty list, so callbacks can append and toJson() can clear.
   */
  public RecordingListener() {
    recordedEvents = new ArrayList<>();
  }

  /**
   * Holds the methods passed to onBeginGeneration; replay hands the same list back to the
   * listener.
   */
  @JsonTypeName("OnBeginGeneration")
  static class OnBeginGeneration implements RecordedEvent {
    @JsonProperty("methodsUnderTest")
    final List<MethodIdentifier> methodsUnderTest;

    @JsonCreator
    OnBeginGeneration(@JsonProperty("methodsUnderTest") List<MethodIdentifier> methodsUnderTest) {
      this.methodsUnderTest = methodsUnderTest;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      testGenListener.onBeginGeneration(methodsUnderTest);
    }

    /**
     * The getClass comparison means an instance never equals an instance of a subclass; the event
     * classes below use the same pattern, except OnBeginVerification.
     */
    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnBeginGeneration onBeginGeneration = (OnBeginGeneration) other;
      return Objects.equals(methodsUnderTest, onBeginGeneration.methodsUnderTest);
    }

    @Override
    public int hashCode() {
      return Objects.hash(methodsUnderTest);
    }
  }

  /**
   * The list is stored as given, not copied, so later changes the caller makes to it show up in
   * this event and in its JSON.
   */
  @Override
  public final void onBeginGeneration(List<MethodIdentifier> methodsUnderTest) {
    recordedEvents.add(new OnBeginGeneration(methodsUnderTest));
  }

  /**
   * Marks the start of generation for one class, and replay passes the stored name back to the
   * listener.
   */
  @JsonTypeName("OnBeginGenerationForClass")
  static class OnBeginGenerationForClass implements RecordedEvent {
    @JsonProperty("className")
    final String className;

    @JsonCreator
    OnBeginGenerationForClass(@JsonProperty("className") String className) {
      this.className = className;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      testGenListener.onBeginGenerationForClass(className);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnBeginGenerationForClass onBeginGenerationForClass = (OnBeginGenerationForClass) other;
      return Objects.equals(className, onBeginGenerationForClass.className);
    }

    @Override
    public int hashCode() {
      return Objects.hash(className);
    }
  }

  @Override
  public final void onBeginGenerationForClass(String className) {
    recordedEvents.add(new OnBeginGenerationForClass(className));
  }

  /**
   * Nothing is recorded here, so this callback is absent from the JSON and never happens during
   * replay; the function argument is never called.
   */
  @Override
  public final void onReportLineNumbersForMethod(
          MethodIdentifier method,
          Function<MethodIdentifier, List<Integer>> membersUnderCoverage
          ) {
    // NOOP
  }

  /**
   * Carries the method and the TestabilityMessage that explains its testability; replay passes
   * both to the listener unchanged.
   */
  @JsonTypeName("OnReportTestabilityForMethod")
  static class OnReportTestabilityForMethod implements RecordedEvent {
    @JsonProperty("method")
    final MethodIdentifier method;
    @JsonProperty("reason")
    final TestabilityMessage reason;

    @JsonCreator
    public OnReportTestabilityForMethod(@JsonProperty("method") MethodIdentifier method,
                                        @JsonProperty("reason") TestabilityMessage reason) {
      this.method = method;
      this.reason = reason;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      testGenListener.onReportTestabilityForMethod(method, reason);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnReportTestabilityForMethod onReportTestabilityForMethod = (OnReportTestabilityForMethod) other;
      return Objects.equals(method, onReportTestabilityForMethod.method) &&
          Objects.equals(reason, onReportTestabilityForMethod.reason);
    }

    @Override
    public int hashCode() {
      return Objects.hash(method, reason);
    }
  }

  @Override
  public final void onReportTestabilityForMethod(MethodIdentifier method, TestabilityMessage reason) {
    recordedEvents.add(new OnReportTestabilityForMethod(method, reason));
  }

  /**
   * The flag is stored under the JSON key "enableConsumptionCount", while
   * OnFinishGenerationForMethodGroup uses "isEnableConsumptionCount"; each key must match between
   * its field annotation and its constructor parameter.
   */
  @JsonTypeName("OnBeginGenerationForMethodGroup")
  static class OnBeginGenerationForMethodGroup implements RecordedEvent {
    @JsonProperty("methodGroup")
    final MethodGroup methodGroup;
    @JsonProperty("enableConsumptionCount")
    final boolean isEnableConsumptionCount;

    @JsonCreator
    OnBeginGenerationForMethodGroup(
        @JsonProperty("methodGroup") MethodGroup methodGroup,
        @JsonProperty("enableConsumptionCount") boolean isEnableConsumptionCount) {
      this.methodGroup = methodGroup;
      this.isEnableConsumptionCount = isEnableConsumptionCount;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      testGenListener.onBeginGenerationForMethodGroup(methodGroup, isEnableConsumptionCount);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnBeginGenerationForMethodGroup onBeginGenerationForMethodGroup = (OnBeginGenerationForMethodGroup) other;
      // The primitive flag is compared with == and checked first, before the null-tolerant
      // Objects.equals on the group.
      return isEnableConsumptionCount == onBeginGenerationForMethodGroup.isEnableConsumptionCount &&
          Objects.equals(methodGroup, onBeginGenerationForMethodGroup.methodGroup);
    }

    @Override
    public int hashCode() {
      return Objects.hash(methodGroup, isEnableConsumptionCount);
    }
  }

  @Override
  public final void onBeginGenerationForMethodGroup(MethodGroup methodGroup, boolean isEnableConsumptionCount) {
    recordedEvents.add(new OnBeginGenerationForMethodGroup(methodGroup, isEnableConsumptionCount));
  }

  /**
   * Pairs a method group with a BaseMessage warning, and replay forwards both to
   * onWarningForMethodGroup.
   */
  @JsonTypeName("OnWarningForMethodGroup")
  static class OnWarningForMethodGroup implements RecordedEvent {
    @JsonProperty("methodGroup")
    final MethodGroup methodGroup;
    @JsonProperty("warning")
    final BaseMessage warning;

    @JsonCreator
    public OnWarningForMethodGroup(
        @JsonProperty("methodGroup") MethodGroup methodGroup, @JsonProperty("warning") BaseMessage warning) {
      this.methodGroup = methodGroup;
      this.warning = warning;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      testGenListener.onWarningForMethodGroup(methodGroup, warning);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnWarningForMethodGroup onWarningForMethodGroup = (OnWarningForMethodGroup) other;
      return Objects.equals(methodGroup, onWarningForMethodGroup.methodGroup) &&
          Objects.equals(warning, onWarningForMethodGroup.warning);
    }

    @Override
    public int hashCode() {
      return Objects.hash(methodGroup, warning);
    }
  }

  @Override
  public final void onWarningForMethodGroup(MethodGroup methodGroup, BaseMessage warning) {
    recordedEvents.add(new OnWarningForMethodGroup(methodGroup, warning));
  }

  /**
   * Records where the test for a method group was written; the Path goes through the mapper's Path
   * support in both directions.
   */
  @JsonTypeName("OnTestGenerated")
  static class OnTestGenerated implements RecordedEvent {
    @JsonProperty("methodGroup")
    final MethodGroup methodGroup;

    @JsonProperty("testPath")
    final Path testPath;

    @JsonCreator
    public OnTestGenerated(
        @JsonProperty("methodGroup") MethodGroup methodGroup, @JsonProperty("testPath") Path testPath) {
      this.methodGroup = methodGroup;
      this.testPath = testPath;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      testGenListener.onTestGenerated(methodGroup, testPath);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnTestGenerated onTestGenerated = (OnTestGenerated) other;
      // Paths are compared after toAbsolutePath, which resolves relative paths against the current
      // working directory; for example, "Foo.java" equals "/work/Foo.java" when the process runs
      // in /work, so an event read back from JSON can still match one whose path was given in the
      // other form.
      return Objects.equals(methodGroup, onTestGenerated.methodGroup) &&
          Objects.equals(testPath.toAbsolutePath(), onTestGenerated.testPath.toAbsolutePath());
    }

    @Override
    public int hashCode() {
      // Hashes the absolute form as well, so two events that equal each other through the path
      // rule above also get the same hash code.
      return Objects.hash(methodGroup, testPath.toAbsolutePath());
    }
  }

  @Override
  public final void onTestGenerated(MethodGroup methodGroup, Path testPath) {
    recordedEvents.add(new OnTestGenerated(methodGroup, testPath));
  }

  /**
   * The reason is empty when the group finished without a message; replay passes the Optional
   * through as it is.
   */
  @JsonTypeName("OnFinishGenerationForMethodGroup")
  static class OnFinishGenerationForMethodGroup implements RecordedEvent {
    @JsonProperty("methodGroup")
    final MethodGroup methodGroup;
    @JsonProperty("reason")
    final Optional<BaseMessage> reason;
    @JsonProperty("isEnableConsumptionCount")
    final boolean isEnableConsumptionCount;

    @JsonCreator
    public OnFinishGenerationForMethodGroup(
        @JsonProperty("methodGroup") MethodGroup methodGroup,
        @JsonProperty("reason") Optional<BaseMessage> reason,
        @JsonProperty("isEnableConsumptionCount") boolean isEnableConsumptionCount) {
      this.methodGroup = methodGroup;
      this.reason = reason;
      this.isEnableConsumptionCount = isEnableConsumptionCount;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      testGenListener.onFinishGenerationForMethodGroup(methodGroup, reason, isEnableConsumptionCount);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnFinishGenerationForMethodGroup onFinishGenerationForMethodGroup = (OnFinishGenerationForMethodGroup) other;
      return isEnableConsumptionCount == onFinishGenerationForMethodGroup.isEnableConsumptionCount &&
          Objects.equals(methodGroup, onFinishGenerationForMethodGroup.methodGroup) &&
          Objects.equals(reason, onFinishGenerationForMethodGroup.reason);
    }

    @Override
    public int hashCode() {
      return Objects.hash(methodGroup, reason, isEnableConsumptionCount);
    }
  }

  @Override
  public final void onFinishGenerationForMethodGroup(
      MethodGroup methodGroup, Optional<BaseMessage> reason, boolean isEnableConsumptionCount) {
    recordedEvents.add(
        new OnFinishGenerationForMethodGroup(methodGroup, reason, isEnableConsumptionCount));
  }

  @JsonTypeName("OnFinishGeneratinForClass")
  static class OnFinishGenerationForClass implements RecordedEvent {
    @JsonProperty("className")
    final String className;

    @JsonCreator
    public OnFinishGenerationForClass(@JsonProperty("className") String className) {
      this.className = className;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      testGenListener.onFinishGenerationForClass(className);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnFinishGenerationForClass onFinishGenerationForClass = (OnFinishGenerationForClass) other;
      return Objects.equals(className, onFinishGenerationForClass.className);
    }

    @Override
    public int hashCode() {
      return Objects.hash(className);
    }
  }

  @Override
  public final void onFinishGenerationForClass(String className) {
    recordedEvents.add(new OnFinishGenerationForClass(className));
  }

  /**
   * Closes the whole generation; the Optional exception holds the failure message, if any, and is
   * handed back to onFinishGeneration on replay.
   */
  @JsonTypeName("OnFinishGeneration")
  static class OnFinishGeneration implements RecordedEvent {
    @JsonProperty("exception")
    final Optional<BaseMessage> exception;

    @JsonCreator
    public OnFinishGeneration(@JsonProperty("exception") Optional<BaseMessage> exception) {
      this.exception = exception;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      testGenListener.onFinishGeneration(exception);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnFinishGeneration onFinishGeneration = (OnFinishGeneration) other;
      return Objects.equals(exception, onFinishGeneration.exception);
    }

    @Override
    public int hashCode() {
      return Objects.hash(exception);
    }
  }

  @Override
  public final void onFinishGeneration(Optional<BaseMessage> exception) {
    recordedEvents.add(new OnFinishGeneration(exception));
  }

  /**
   * Separate from OnTimingsMultiple because onTimings is overloaded; keeping two event types makes
   * replay call the same overload that was recorded.
   */
  @JsonTypeName("OnTimingsSingle")
  static class OnTimingsSingle implements RecordedEvent {
    @JsonProperty("methodGroup")
    final MethodGroup methodGroup;
    @JsonProperty("timings")
    final TimeSeries timings;

    @JsonCreator
    public OnTimingsSingle(
        @JsonProperty("methodGroup") MethodGroup methodGroup, @JsonProperty("timings") TimeSeries timings) {
      this.methodGroup = methodGroup;
      this.timings = timings;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      // The field's static type TimeSeries makes Java pick the single-series overload of onTimings
      // here.
      testGenListener.onTimings(methodGroup, timings);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnTimingsSingle onTimingsSingle = (OnTimingsSingle) other;
      return Objects.equals(methodGroup, onTimingsSingle.methodGroup) &&
          Objects.equals(timings, onTimingsSingle.timings);
    }

    @Override
    public int hashCode() {
      return Objects.hash(methodGroup, timings);
    }
  }

  @Override
  public final void onTimings(MethodGroup methodGroup, TimeSeries timings) {
    recordedEvents.add(new OnTimingsSingle(methodGroup, timings));
  }

  /**
   * Records the list form of onTimings; the list is kept as given, and equality compares it
   * element by element via List.equals.
   */
  @JsonTypeName("OnTimingsMultiple")
  static class OnTimingsMultiple implements RecordedEvent {
    @JsonProperty("methodGroup")
    final MethodGroup methodGroup;
    @JsonProperty("timings")
    final List<TimeSeries> timings;

    @JsonCreator
    public OnTimingsMultiple(
        @JsonProperty("methodGroup") MethodGroup methodGroup, @JsonProperty("timings") List<TimeSeries> timings) {
      this.methodGroup = methodGroup;
      this.timings = timings;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      // The field's static type List<TimeSeries> makes Java pick the list overload of onTimings
      // here.
      testGenListener.onTimings(methodGroup, timings);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnTimingsMultiple onTimingsMultiple = (OnTimingsMultiple) other;
      return Objects.equals(methodGroup, onTimingsMultiple.methodGroup) &&
          Objects.equals(timings, onTimingsMultiple.timings);
    }

    @Override
    public int hashCode() {
      return Objects.hash(methodGroup, timings);
    }
  }

  @Override
  public final void onTimings(MethodGroup methodGroup, List<TimeSeries> timings) {
    recordedEvents.add(new OnTimingsMultiple(methodGroup, timings));
  }

  /**
   * Records indexing timings that belong to no method group.
   */
  @JsonTypeName("OnIndexingTimings")
  static class OnIndexingTimings implements RecordedEvent {

    @JsonProperty("timings")
    final TimeSeries timings;

    @JsonCreator
    public OnIndexingTimings(@JsonProperty("timings") TimeSeries timings) {
      this.timings = timings;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      testGenListener.onIndexingTimings(timings);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnIndexingTimings onIndexingTimings = (OnIndexingTimings) other;
      return Objects.equals(timings, onIndexingTimings.timings);
    }

    @Override
    public int hashCode() {
      return Objects.hash(timings);
    }

    /**
     * The only event with a custom toString, which shows its timings when it is printed or shown
     * in an assertion message.
     */
    @Override
    public String toString() {
      return "OnIndexingTimings{timings=" + timings + '}';
    }
  }

  @Override
  public final void onIndexingTimings(
          TimeSeries timings
  ) {
    recordedEvents.add(new OnIndexingTimings(timings));
  }

  /**
   * Has no fields, so its JSON holds only the "type" property.
   */
  @JsonTypeName("OnBeginVerification")
  static class OnBeginVerification implements RecordedEvent {
    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {}

    @Override
    public boolean equals(Object other) {
      // With no state, any two instances are equal; instanceof also lets subclasses match, unlike
      // the getClass check the other events use.
      return other instanceof OnBeginVerification;
    }

    @Override
    public int hashCode() {
      // A constant hash keeps hashCode consistent with equals, since all instances are equal to
      // each other.
      return 42;
    }
  }

  @Override
  public final void onBeginVerification() {
    recordedEvents.add(new OnBeginVerification());
  }

  /**
   * Stores the method group whose verification finished; it appears in the JSON and in equality
   * but is not used during replay.
   */
  @JsonTypeName("OnFinishedVerification")
  static class OnFinishedVerification implements RecordedEvent {
    @JsonProperty("methodGroup")
    final MethodGroup methodGroup;

    public OnFinishedVerification(
        @JsonProperty("methodGroup") MethodGroup methodGroup
    ) {
      this.methodGroup = methodGroup;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      // NOOP
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnFinishedVerification onFinishedVerification = (OnFinishedVerification) other;
      return Objects.equals(methodGroup, onFinishedVerification.methodGroup);
    }

    @Override
    public int hashCode() {
      return Objects.hash(methodGroup);
    }
  }

  @Override
  public final void onFinishedVerification(MethodGroup methodGroup) {
    recordedEvents.add(new OnFinishedVerification(methodGroup));
  }

  /**
   * Keeps the group, the optional exception and the skeleton flag for the JSON and for equality;
   * replay does nothing with them.
   */
  @JsonTypeName("OnOutputTest")
  static class OnOutputTest implements RecordedEvent {
    @JsonProperty("methodGroup")
    final MethodGroup methodGroup;
    @JsonProperty("exception")
    final Optional<BaseMessage> exception;
    @JsonProperty("isSkeleton")
    final boolean isSkeleton;

    @JsonCreator
    public OnOutputTest(
        @JsonProperty("methodGroup") MethodGroup methodGroup,
        @JsonProperty("exception") Optional<BaseMessage> exception,
        @JsonProperty("isSkeleton") boolean isSkeleton) {
      this.methodGroup = methodGroup;
      this.exception = exception;
      this.isSkeleton = isSkeleton;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {}

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnOutputTest onOutputTest = (OnOutputTest) other;
      return isSkeleton == onOutputTest.isSkeleton &&
          Objects.equals(methodGroup, onOutputTest.methodGroup) &&
          Objects.equals(exception, onOutputTest.exception);
    }

    @Override
    public int hashCode() {
      return Objects.hash(methodGroup, exception, isSkeleton);
    }
  }

  @Override
  public final void onOutputTest(MethodGroup methodGroup, Optional<BaseMessage> exception, boolean isSkeleton) {
    recordedEvents.add(new OnOutputTest(methodGroup, exception, isSkeleton));
  }

  /**
   * Holds one patch for a test class, given as a list of text deltas, together with the class
   * under test, the skeleton flag and an optional reason the result is incomplete.
   */
  @JsonTypeName("OnOutputFragment")
  static class OnOutputFragment implements RecordedEvent {
    @JsonProperty("testClass")
    final String testClassName;

    @JsonProperty("classUnderTest")
    final String classUnderTestName;

    /**
     * The AbstractDelta list goes through the mapper configured in objectMapper, which adds
     * DeltaJacksonModule on top of the factory settings.
     */
    @JsonProperty("patch")
    final List<AbstractDelta<String>> change;

    @JsonProperty("skeleton")
    final boolean isSkeleton;

    @JsonProperty("reason")
    final Optional<BaseMessage> incompletenessReason;

    @JsonCreator
    public OnOutputFragment(
        @JsonProperty("testClass") String testClassName,
        @JsonProperty("classUnderTest") String classUnderTestName,
        @JsonProperty("patch") List<AbstractDelta<String>> change,
        @JsonProperty("skeleton") boolean isSkeleton,
        @JsonProperty("reason") Optional<BaseMessage> incompletenessReason) {
      this.testClassName = testClassName;
      this.change = change;
      this.isSkeleton = isSkeleton;
      this.incompletenessReason = incompletenessReason;
      this.classUnderTestName = classUnderTestName;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      // Goes to the ChangeSetSink rather than the listener, passing the fields in the same order
      // as the onChangeSet callback that recorded them.
      testSink.onChangeSet(
              testClassName, classUnderTestName, change, isSkeleton, incompletenessReason);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnOutputFragment onOutputFragment = (OnOutputFragment) other;
      // Patches are compared by their textual form
      return isSkeleton == onOutputFragment.isSkeleton &&
          Objects.equals(testClassName, onOutputFragment.testClassName) &&
          Objects.equals(classUnderTestName, onOutputFragment.classUnderTestName) &&
          Objects.equals(change.toString(), onOutputFragment.change.toString()) &&
          Objects.equals(incompletenessReason, onOutputFragment.incompletenessReason);
    }

    @Override
    public int hashCode() {
      // Hashes the same textual form of the patch that equals compares, so equal fragments hash
      // alike; classUnderTestName is left out, which keeps the hash consistent because equal
      // fragments share that name anyway.
      return Objects.hash(testClassName, String.valueOf(change), isSkeleton, incompletenessReason);
    }
  }

  /**
   * The classUnderTest parameter is stored as classUnderTestName and written under the JSON key
   * "classUnderTest".
   */
  @Override
  public final void onChangeSet(
      String testClassName,
      String classUnderTest,
      List<AbstractDelta<String>> patch,
      boolean isSkeleton,
      Optional<BaseMessage> incompletenessReason) {
    recordedEvents.add(
        new OnOutputFragment(testClassName, classUnderTest, patch, isSkeleton, incompletenessReason));
  }

  /**
   * Records the completeRequest callback, despite the event name; on replay it goes back to the
   * sink's completeRequest, not to the listener.
   */
  @JsonTypeName("OnSkeletonMessage")
  static class OnSkeletonMessage implements RecordedEvent {
    @JsonProperty("methodGroup")
    final MethodGroup methodGroup;

    @JsonProperty("skeletonMessage")
    final Optional<BaseMessage> skeletonMessage;

    @JsonCreator
    public OnSkeletonMessage(
            @JsonProperty("methodGroup") MethodGroup methodGroup,
            @JsonProperty("skeletonMessage") Optional<BaseMessage> skeletonMessage) {
      this.methodGroup = methodGroup;
      this.skeletonMessage = skeletonMessage;
    }

    @Override
    public final void replay(TestCaseProductionListener testGenListener, ChangeSetSink testSink) {
      testSink.completeRequest(methodGroup, skeletonMessage);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      OnSkeletonMessage onSkeletonMessage = (OnSkeletonMessage) other;
      return Objects.equals(methodGroup, onSkeletonMessage.methodGroup) &&
          Objects.equals(skeletonMessage, onSkeletonMessage.skeletonMessage);
    }

    @Override
    public int hashCode() {
      return Objects.hash(methodGroup, skeletonMessage);
    }
  }

  /**
   * Together with onChangeSet, one of the two callbacks whose events replay into the
   * ChangeSetSink.
   */
  @Override
  public final void completeRequest(MethodGroup methodGroup, Optional<BaseMessage> skeletonMessage) {
    recordedEvents.add(new OnSkeletonMessage(methodGroup, skeletonMessage));
  }
}
