/*
 * Records each callback it receives as a typed event object, appending it to one shared list in
 * call order, and turns that list into JSON on demand. Each callback method builds the matching
 * event class from its arguments and adds it to recordedEvents. toJson writes the whole recorder
 * through a freshly built mapper and then empties the list, so one batch of recorded events is
 * read out once. The JSON creator constructors let the same classes be rebuilt from that JSON,
 * with a "type" property choosing the event class. Every event class defines equals and hashCode
 * from its field values, so a rebuilt list can be compared with a recorded one element by element.
 */
package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.i.b;
import com.zalviren.cover.commons.q.e;
import com.zalviren.cover.commons.reflect.g;
import com.zalviren.cover.commons.reflect.h;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.SneakyThrows;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Each of the six overriding methods below appends exactly one event to recordedEvents and does
 * nothing else, so the order of the list is the order of the calls.
 */
public class RecordingListener implements w {

    /**
     * Written under the JSON key "events". The list is mutable and shared: listener methods append
     * to it and toJson empties it, so any code holding a reference to it sees both changes.
     */
    @JsonProperty("events")
    public final List<RecordedEvent> recordedEvents;

    public RecordingListener() {
        // Starts empty for live recording; the JSON creator constructor further down takes an
        // existing list instead.
        this.recordedEvents = new ArrayList<>();
    }

    @VisibleForTesting
    private static ObjectMapper createMapper() {
        // Starts from the mapper returned by b.a() and adds two modules to it. Jdk8Module lets the
        // Optional fields of the events be written and read as their contents rather than as plain
        // beans.
        final ObjectMapper mapper = b.a();
        mapper.registerModule(new o());
        mapper.registerModule(new Jdk8Module());
        return mapper;
    }

    /** Serializes the recorded events and clears them afterwards. */
    @SneakyThrows
    public final String toJson() {
        // Serializing this writes the annotated "events" array, and each element carries a "type"
        // property with its event name, in a form like {"events":[{"type":"OnBeginVerification"}]}
        // after a single a() call. SneakyThrows lets a checked Jackson exception escape even
        // though no throws clause is declared.
        final String json = createMapper().writeValueAsString(this);
        // Clearing runs only after writeValueAsString has returned, so a failed serialization
        // leaves the events in place for another try. A second toJson call with no new events in
        // between writes an empty array.
        recordedEvents.clear();
        return json;
    }

    /**
     * Used when reading JSON back. The list from "events" is stored as given, not copied, so new
     * events are appended to that same list and a later toJson clears it.
     */
    @JsonCreator
    RecordingListener(@JsonProperty("events") final List<RecordedEvent> recordedEvents) {
        this.recordedEvents = recordedEvents;
    }

    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.PROPERTY,
            property = "type")
    @JsonSubTypes({
            // Each entry ties a class to the type id from its own @JsonTypeName; the order of the
            // entries has no effect.
            @JsonSubTypes.Type(OnBeginGeneration.class),
            @JsonSubTypes.Type(OnBeginGenerationForClass.class),
            @JsonSubTypes.Type(OnBeginGenerationForMethodGroup.class),
            @JsonSubTypes.Type(OnWarningForMethodGroup.class),
            @JsonSubTypes.Type(OnTestGenerated.class),
            @JsonSubTypes.Type(OnFinishGenerationForMethodGroup.class),
            @JsonSubTypes.Type(OnFinishGenerationForClass.class),
            @JsonSubTypes.Type(OnFinishGeneration.class),
            @JsonSubTypes.Type(OnTimingsSingle.class),
            @JsonSubTypes.Type(OnTimingsMultiple.class),
            @JsonSubTypes.Type(OnBeginVerification.class),
            @JsonSubTypes.Type(OnFinishedVerification.class),
            @JsonSubTypes.Type(OnOutputTest.class),
            @JsonSubTypes.Type(OnOutputFragment.class),
            @JsonSubTypes.Type(OnIndexingTimings.class),
            @JsonSubTypes.Type(OnReportTestabilityForMethod.class),
            @JsonSubTypes.Type(OnSkeletonMessage.class),
    })
    interface RecordedEvent { }

    public interface TestSink {}

    /**
     * Holds a list of h values. Equality is list equality, so it depends on element order and on
     * the equals of h.
     */
    @JsonTypeName("OnBeginGeneration")
    static class OnBeginGeneration implements RecordedEvent {
        @JsonProperty("methodsUnderTest")
        final List<h> methodsUnderTest;

        @JsonCreator
        OnBeginGeneration(
                @JsonProperty("methodsUnderTest") final List<h> methodsUnderTest) {
            this.methodsUnderTest = methodsUnderTest;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnBeginGeneration that = (OnBeginGeneration) other;
            return Objects.equals(methodsUnderTest, that.methodsUnderTest);
        }

        @Override
        public int hashCode() {
            // Objects.hash over the one list gives 31 plus the list's hash, and 31 when the list
            // is null, so a null list and an empty list hash differently.
            return Objects.hash(methodsUnderTest);
        }
    }

    /**
     * Carries only a class name. Two events with null names are equal, because Objects.equals
     * treats two nulls as equal.
     */
    @JsonTypeName("OnBeginGenerationForClass")
    static class OnBeginGenerationForClass implements RecordedEvent {
        @JsonProperty("className")
        final String className;

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnBeginGenerationForClass that = (OnBeginGenerationForClass) other;
            return Objects.equals(className, that.className);
        }

        @Override
        public int hashCode() {
            // Objects.hash wraps the single field in an array, so the result is 31 plus the name's
            // hash, and a null className hashes to 31.
            return Objects.hash(className);
        }

        @JsonCreator
        OnBeginGenerationForClass(@JsonProperty("className") final String className) {
            this.className = className;
        }
    }

    /**
     * Pairs an h value with a TestabilityMessage. Two events are equal only when both parts are
     * equal under their own equals methods.
     */
    @JsonTypeName("OnReportTestabilityForMethod")
    static class OnReportTestabilityForMethod implements RecordedEvent {
        @JsonProperty("method")
        final h method;
        @JsonProperty("reason")
        final TestabilityMessage reason;

        @JsonCreator
        public OnReportTestabilityForMethod(
                @JsonProperty("method") final h method,
                @JsonProperty("reason") final TestabilityMessage reason) {
            this.method = method;
            this.reason = reason;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnReportTestabilityForMethod that = (OnReportTestabilityForMethod) other;
            return (Objects.equals(method, that.method) && Objects.equals(reason, that.reason));
        }

        @Override
        public int hashCode() {
            return Objects.hash(method, reason);
        }
    }

    /**
     * The flag is written under "enableConsumptionCount", while OnFinishGenerationForMethodGroup
     * writes its flag under "isEnableConsumptionCount". Code that reads the JSON must use the key
     * that belongs to each event type.
     */
    @JsonTypeName("OnBeginGenerationForMethodGroup")
    static class OnBeginGenerationForMethodGroup implements RecordedEvent {
        @JsonProperty("methodGroup")
        final g methodGroup;
        @JsonProperty("enableConsumptionCount")
        final boolean isEnableConsumptionCount;

        @JsonCreator
        OnBeginGenerationForMethodGroup(
                @JsonProperty("methodGroup") final g methodGroup,
                @JsonProperty("enableConsumptionCount") final boolean isEnableConsumptionCount) {
            this.methodGroup = methodGroup;
            this.isEnableConsumptionCount = isEnableConsumptionCount;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnBeginGenerationForMethodGroup that = (OnBeginGenerationForMethodGroup) other;
            // The primitive flag is compared with == before the object field. Objects.hash boxes
            // it, so the same group with true and with false normally gives different hashes.
            return isEnableConsumptionCount == that.isEnableConsumptionCount
                    && Objects.equals(methodGroup, that.methodGroup);
        }

        @Override
        public int hashCode() {
            return Objects.hash(methodGroup, isEnableConsumptionCount);
        }
    }

    /**
     * Links a warning message to the method group it concerns; the listener method a(g,
     * BaseMessage) below is the one that creates it.
     */
    @JsonTypeName("OnWarningForMethodGroup")
    static class OnWarningForMethodGroup implements RecordedEvent {
        @JsonProperty("methodGroup")
        final g methodGroup;
        @JsonProperty("warning")
        final BaseMessage warning;

        @JsonCreator
        public OnWarningForMethodGroup(
                @JsonProperty("methodGroup") final g methodGroup,
                @JsonProperty("warning") final BaseMessage warning) {
            this.methodGroup = methodGroup;
            this.warning = warning;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnWarningForMethodGroup that = (OnWarningForMethodGroup) other;
            return Objects.equals(methodGroup, that.methodGroup) && Objects
                    .equals(warning, that.warning);
        }

        @Override
        public int hashCode() {
            return Objects.hash(methodGroup, warning);
        }
    }

    /**
     * Records a warning for a method group. Both arguments are stored as references and are not
     * checked, so null values are recorded as they are.
     */
    @Override
    public final void a(
            final g methodGroup,
            final BaseMessage warning) {
        recordedEvents.add(new OnWarningForMethodGroup(methodGroup, warning));
    }

    /**
     * Links a method group to the path of a test file; the path is written through Jackson's Path
     * handling.
     */
    @JsonTypeName("OnTestGenerated")
    static class OnTestGenerated implements RecordedEvent {
        @JsonProperty("methodGroup")
        final g methodGroup;
        @JsonProperty("testPath")
        final Path testPath;

        @JsonCreator
        public OnTestGenerated(
                @JsonProperty("methodGroup") final g methodGroup,
                @JsonProperty("testPath") final Path testPath) {
            this.methodGroup = methodGroup;
            this.testPath = testPath;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnTestGenerated that = (OnTestGenerated) other;
            // Paths are compared after toAbsolutePath, so a relative path equals the absolute path
            // it resolves to from the current working directory. For example, with working
            // directory /work, "out/T.java" and "/work/out/T.java" match. The path is not
            // normalized, so "out/../out/T.java" does not match. The result depends on the working
            // directory at comparison time, and a null testPath throws here.
            return Objects.equals(methodGroup, that.methodGroup)
                    && Objects.equals(
                    testPath.toAbsolutePath(),
                    that.testPath.toAbsolutePath());
        }

        @Override
        public int hashCode() {
            // Hashes the same absolute form that equals compares, so equal events get equal
            // hashes.
            return Objects.hash(methodGroup, testPath.toAbsolutePath());
        }
    }

    @JsonTypeName("OnFinishGenerationForMethodGroup")
    static class OnFinishGenerationForMethodGroup implements RecordedEvent {
        @JsonProperty("methodGroup")
        final g methodGroup;
        /**
         * Written under the key "reason", which the constructor receives as failureReason. equals
         * compares the Optional objects, so two empty ones are equal, but an empty Optional and a
         * null field are not.
         */
        @JsonProperty("reason")
        final Optional<BaseMessage> reason;
        /**
         * This key keeps the "is" prefix, unlike "enableConsumptionCount" in
         * OnBeginGenerationForMethodGroup.
         */
        @JsonProperty("isEnableConsumptionCount")
        final boolean isEnableConsumptionCount;

        @JsonCreator
        public OnFinishGenerationForMethodGroup(
                @JsonProperty("methodGroup") final g methodGroup,
                @JsonProperty("reason") final Optional<BaseMessage> failureReason,
                @JsonProperty("isEnableConsumptionCount") final boolean isEnableConsumptionCount) {
            this.methodGroup = methodGroup;
            this.reason = failureReason;
            this.isEnableConsumptionCount = isEnableConsumptionCount;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnFinishGenerationForMethodGroup that = (OnFinishGenerationForMethodGroup) other;
            // All three fields must match. The flag is compared first because it is a plain
            // boolean.
            return this.isEnableConsumptionCount == that.isEnableConsumptionCount
                    && Objects.equals(methodGroup, that.methodGroup)
                    && Objects.equals(reason, that.reason);
        }

        @Override
        public int hashCode() {
            return Objects.hash(methodGroup, reason, isEnableConsumptionCount);
        }
    }

    @JsonTypeName("OnFinishGeneratinForClass")
    static class OnFinishGenerationForClass implements RecordedEvent {
        @JsonProperty("className")
        final String className;

        @JsonCreator
        public OnFinishGenerationForClass(@JsonProperty("className") final String className) {
            this.className = className;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnFinishGenerationForClass that = (OnFinishGenerationForClass) other;
            return Objects.equals(className, that.className);
        }

        @Override
        public int hashCode() {
            return Objects.hash(className);
        }
    }

    /**
     * Holds an optional message under "exception". Two events that both hold Optional.empty() are
     * equal, and either one differs from an event whose field is null.
     */
    @JsonTypeName("OnFinishGeneration")
    static class OnFinishGeneration implements RecordedEvent {
        @JsonProperty("exception")
        final Optional<BaseMessage> exception;

        @JsonCreator
        public OnFinishGeneration(@JsonProperty("exception") final Optional<BaseMessage> exception) {
            this.exception = exception;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnFinishGeneration that = (OnFinishGeneration) other;
            return Objects.equals(exception, that.exception);
        }

        @Override
        public int hashCode() {
            return Objects.hash(exception);
        }
    }

    /**
     * Holds a single e value for a method group; compare OnTimingsMultiple, which holds a list of
     * them.
     */
    @JsonTypeName("OnTimingsSingle")
    static class OnTimingsSingle implements RecordedEvent {
        @JsonProperty("methodGroup")
        final g methodGroup;
        @JsonProperty("timings")
        final e timings;

        @JsonCreator
        public OnTimingsSingle(
                @JsonProperty("methodGroup") final g methodGroup,
                @JsonProperty("timings") final e timings) {
            this.methodGroup = methodGroup;
            this.timings = timings;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnTimingsSingle that = (OnTimingsSingle) other;
            return Objects.equals(methodGroup, that.methodGroup)
                    && Objects.equals(timings, that.timings);
        }

        @Override
        public int hashCode() {
            return Objects.hash(methodGroup, timings);
        }
    }

    /**
     * Holds a list of e values for one method group. List equality makes the order of the timings
     * matter: the same two values in swapped order are not equal.
     */
    @JsonTypeName("OnTimingsMultiple")
    static class OnTimingsMultiple implements RecordedEvent {
        @JsonProperty("methodGroup")
        final g methodGroup;
        @JsonProperty("timings")
        final List<e> timings;

        @JsonCreator
        public OnTimingsMultiple(
                @JsonProperty("methodGroup") final g methodGroup,
                @JsonProperty("timings") final List<e> timings) {
            this.methodGroup = methodGroup;
            this.timings = timings;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnTimingsMultiple that = (OnTimingsMultiple) other;
            return Objects.equals(methodGroup, that.methodGroup)
                    && Objects.equals(timings, that.timings);
        }

        @Override
        public int hashCode() {
            return Objects.hash(methodGroup, timings);
        }
    }

    /**
     * Holds one e value with no method group attached.
     */
    @JsonTypeName("OnIndexingTimings")
    static class OnIndexingTimings implements RecordedEvent {
        @JsonProperty("timings")
        final e timings;

        @JsonCreator
        public OnIndexingTimings(@JsonProperty("timings") final e timings) {
            this.timings = timings;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnIndexingTimings that = (OnIndexingTimings) other;
            return Objects.equals(timings, that.timings);
        }

        @Override
        public int hashCode() {
            return Objects.hash(timings);
        }

        /**
         * This is the only event class that overrides toString, so printing it shows
         * OnIndexingTimings{timings=...} with the value's own text. The other classes fall back to
         * Object.toString.
         */
        @Override
        public String toString() {
            return "OnIndexingTimings{"
                    + "timings="
                    + timings
                    + '}';
        }
    }

    @JsonTypeName("OnBeginVerification")
    static class OnBeginVerification implements RecordedEvent {
        /**
         * The class carries no data, so any two instances are equal. Its instanceof check also
         * accepts subclasses, unlike the getClass check used by the other events.
         */
        @Override
        public boolean equals(final Object other) {
            return other instanceof OnBeginVerification;
        }

        /**
         * All instances are equal, so any fixed value keeps hashCode consistent with equals.
         */
        @Override
        public int hashCode() {
            return 42;
        }
    }

    /**
     * Takes no arguments and appends a data-less OnBeginVerification event.
     */
    @Override
    public final void a() {
        recordedEvents.add(new OnBeginVerification());
    }

    /**
     * Holds only the method group. In the JSON it is tagged "OnFinishedVerification".
     */
    @JsonTypeName("OnFinishedVerification")
    static class OnFinishedVerification implements RecordedEvent {
        @JsonProperty("methodGroup")
        final g methodGroup;

        public OnFinishedVerification(
                @JsonProperty("methodGroup") final g methodGroup) {
            this.methodGroup = methodGroup;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnFinishedVerification that = (OnFinishedVerification) other;
            return Objects.equals(methodGroup, that.methodGroup);
        }

        @Override
        public int hashCode() {
            return Objects.hash(methodGroup);
        }
    }

    /**
     * Records the end of verification for one method group. Only the order of the list relates it
     * to an earlier OnBeginVerification; no field links the two events.
     */
    @Override
    public final void a(final g methodGroup) {
        recordedEvents.add(new OnFinishedVerification(methodGroup));
    }

    /**
     * Records an output test for a method group, with an optional exception message and a skeleton
     * flag.
     */
    @JsonTypeName("OnOutputTest")
    static class OnOutputTest implements RecordedEvent {
        @JsonProperty("methodGroup")
        final g methodGroup;
        @JsonProperty("exception")
        final Optional<BaseMessage> exception;
        @JsonProperty("isSkeleton")
        final boolean isSkeleton;

        @JsonCreator
        public OnOutputTest(
                @JsonProperty("methodGroup") final g methodGroup,
                @JsonProperty("exception") final Optional<BaseMessage> exception,
                @JsonProperty("isSkeleton") final boolean isSkeleton) {
            this.methodGroup = methodGroup;
            this.exception = exception;
            this.isSkeleton = isSkeleton;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnOutputTest that = (OnOutputTest) other;
            // The flag and both object fields must all match. An empty Optional and a null
            // exception count as different.
            return isSkeleton == that.isSkeleton
                    && Objects.equals(methodGroup, that.methodGroup)
                    && Objects.equals(exception, that.exception);
        }

        @Override
        public int hashCode() {
            return Objects.hash(methodGroup, exception, isSkeleton);
        }
    }

    /**
     * The arguments map one to one onto the OnOutputTest fields. The Optional is stored as given,
     * so passing null instead of Optional.empty() is kept and makes the event unequal to one built
     * with an empty Optional.
     */
    @Override
    public final void b(
            final g methodGroup,
            final Optional<BaseMessage> exception,
            final boolean isSkeleton) {
        recordedEvents.add(new OnOutputTest(methodGroup, exception, isSkeleton));
    }

    @JsonTypeName("OnOutputFragment")
    static class OnOutputFragment implements RecordedEvent {
        @JsonProperty("testClass")
        final String testClassName;
        @JsonProperty("classUnderTest")
        final String classUnderTestName;
        @JsonProperty("patch")
        final List<com.zalviren.combiner.b.b> change;
        @JsonProperty("skeleton")
        final boolean isSkeleton;
        @JsonProperty("reason")
        final Optional<BaseMessage> incompletenessReason;

        @JsonCreator
        public OnOutputFragment(
                @JsonProperty("testClass") final String testClassName,
                @JsonProperty("classUnderTest") final String classUnderTestName,
                @JsonProperty("patch") final List<com.zalviren.combiner.b.b> change,
                @JsonProperty("skeleton") final boolean isSkeleton,
                @JsonProperty("reason") final Optional<BaseMessage> incompletenessReason) {
            this.testClassName = testClassName;
            this.change = change;
            this.isSkeleton = isSkeleton;
            this.incompletenessReason = incompletenessReason;
            this.classUnderTestName = classUnderTestName;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnOutputFragment that = (OnOutputFragment) other;
            // Patch entries are compared by their string form, so two lists that print the same
            // are equal even if the element types define equality differently. A null change
            // throws here.
            return isSkeleton == that.isSkeleton
                    && Objects.equals(testClassName, that.testClassName)
                    && Objects.equals(classUnderTestName, that.classUnderTestName)
                    && Objects.equals(change.toString(), that.change.toString())
                    && Objects.equals(incompletenessReason, that.incompletenessReason);
        }

        @Override
        public int hashCode() {
            // The patch is hashed through String.valueOf, which matches the string comparison in
            // equals. classUnderTestName is left out of the hash; equal objects still agree on
            // every hashed part. A null change hashes as the text "null" here, even though equals
            // would throw on it.
            return Objects.hash(testClassName, String.valueOf(change), isSkeleton, incompletenessReason);
        }

    }

    @JsonTypeName("OnSkeletonMessage")
    static class OnSkeletonMessage implements RecordedEvent {
        /**
         * Holds the method group that the skeleton message refers to.
         */
        @JsonProperty("methodGroup")
        final g methodGroup;
        @JsonProperty("skeletonMessage")
        final Optional<BaseMessage> skeletonMessage;

        @JsonCreator
        public OnSkeletonMessage(
                @JsonProperty("methodGroup") final g methodGroup,
                @JsonProperty("skeletonMessage") final Optional<BaseMessage> skeletonMessage) {
            this.methodGroup = methodGroup;
            this.skeletonMessage = skeletonMessage;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final OnSkeletonMessage that = (OnSkeletonMessage) other;
            // Both the group and the optional message must match. Two empty Optionals are equal to
            // each other.
            return Objects.equals(methodGroup, that.methodGroup)
                    && Objects.equals(skeletonMessage, that.skeletonMessage);
        }

        @Override
        public int hashCode() {
            return Objects.hash(methodGroup, skeletonMessage);
        }
    }

    /**
     * The arguments go through unchanged, in the order the OnOutputFragment constructor expects.
     * The patch list is stored as a reference, so if the caller changes the list later, the
     * recorded event and its later JSON show that change.
     */
    @Override
    public final void a(
            final String testClassName,
            final String classUnderTestName,
            final List<com.zalviren.combiner.b.b> change,
            final boolean isSkeleton,
            final Optional<BaseMessage> incompletenessReason) {

        recordedEvents.add(
                new OnOutputFragment(
                        testClassName,
                        classUnderTestName,
                        change,
                        isSkeleton,
                        incompletenessReason));
    }

    /**
     * Records an optional skeleton message for a method group. An empty Optional and a null
     * argument are kept apart, both by equals and in the stored event.
     */
    @Override
    public final void a(
            final g methodGroup,
            final Optional<BaseMessage> skeletonMessage) {
        recordedEvents.add(new OnSkeletonMessage(methodGroup, skeletonMessage));
    }

}
