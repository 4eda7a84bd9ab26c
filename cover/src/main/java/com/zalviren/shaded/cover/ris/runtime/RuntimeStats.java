package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.cover.ris.runtime.MethodKind;
import com.zalviren.shaded.cover.ris.runtime.util.Log;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gathers statistics from the runtime. The counters are updated without synchronization and are
 * only counted while recording is enabled.
 */
public class RuntimeStats {
    /** Number of saved invocations. */
    private long invocationsSaved = 0;

    /** Number of static final fields saved. */
    private long staticFieldsSaved = 0;

    /** Number of classes that we transformed. */
    private int transformedClasses;

    /** The number of methods that we instrumented. */
    private int instrumentedMethods;

    /** The number of field assignments that we instrumented. */
    private int instrumentedFields;

    /** Time at which the agent was started (the premain was called). */
    private long beginTime;

    /** Time at which the premain phase ended. */
    private long premainEndTime;

    /** Time at which the agent terminates. */
    private long endTime;

    /** Record that one invocation was saved. */
    public final void recordInvocationSaved() {
        // Recording is checked first so nothing is counted while it is off. These plain increments
        // are not atomic, so concurrent calls can lose counts.
        if (!AgentConfig.runtimeEnabled)
            return;
        invocationsSaved += 1;
    }

    /** Record that one static final field was saved. */
    public final void recordStaticFieldSaved() {
        if (!AgentConfig.runtimeEnabled)
            return;
        staticFieldsSaved += 1;
    }

    /** Count an additional transformed class. */
    public final void recordTransformedClass() {
        if (!AgentConfig.runtimeEnabled)
            return;
        transformedClasses += 1;
    }

    /** Count an additional instrumented method. */
    public final void recordInstrumentedMethod() {
        if (!AgentConfig.runtimeEnabled)
            return;
        instrumentedMethods += 1;
    }

    /** Count an additional instrumented field assignment. */
    public final void recordInstrumentedField() {
        if (!AgentConfig.runtimeEnabled)
            return;
        instrumentedFields += 1;
    }

    /** Set the time at which the agent was started. */
    public final void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    /** Set the time at which the premain phase ended. */
    public final void setPremainEndTime(long premainEndTime) {
        this.premainEndTime = premainEndTime;
    }

    /** Record the current time as the end time. */
    public final void recordEndTime() {
        // The intervals in printStats subtract the begin and premain-end times from this value, so
        // those times must also be System.currentTimeMillis() milliseconds.
        endTime = System.currentTimeMillis();
    }

    /** Logs the collected statistics. */
    public final void printStats() {
        if (!AgentConfig.runtimeEnabled)
            return;

        // Printing uses JCL classes, so the runtime must not be tracking the JCL at this point.
        // Like the checks below, this runs only with assertions enabled.
        assert !Runtime.currentState().isRecording() : "We use the JCL here, please disable recording before calling";

        // With begin <= premain end <= end, both intervals below are non-negative.
        assert beginTime <= premainEndTime : String.format("Expected beginTime <= premainEndTime but beginTime = %d and premainEndTime = %d", beginTime, premainEndTime);
        assert premainEndTime <= endTime : String.format("Expected premainEndTime <= endTime but premainEndTime = %d and endTime = %d", premainEndTime, endTime);

        // Milliseconds become seconds. For example, 125300 ms gives 125.3s, and the suffix below
        // shows " (2m 5s)".
        final float interval = (endTime - beginTime) / 1000.0f;
        final float premainInterval = (premainEndTime - beginTime) / 1000.0f;
        String minutesSeconds = "";
        if (interval >= 60)
            minutesSeconds = String.format(" (%dm %ds)", (int) interval / 60, (int) interval % 60);

        Log.log("stats: total JVM run time: %.1fs%s", interval, minutesSeconds);
        Log.log("stats: agent premain: %.1fs", premainInterval);

        // Sort the threads by invocation count, highest first.
        final Runtime.ThreadState[] threads = Runtime.ThreadState.all();
        Arrays.sort(threads, (t1, t2) -> Long.compare(t2.invocations(), t1.invocations()));

        long totalInvocations = 0;
        for (Runtime.ThreadState thread : threads)
            totalInvocations += thread.invocations();

        // The divisor becomes 1 when there were no invocations, which avoids dividing by zero. For
        // example, 250 saved of 1000 gives 25.0.
        float percentageSaved = invocationsSaved * 100f / (totalInvocations == 0 ? 1 : totalInvocations);
        // This truncates rather than rounds: 12.34567 becomes 12.345.
        percentageSaved = (long) (percentageSaved * 1000) / 1000f;  // 3 digits

        Log.log("stats: runtime: %d transformed classes, %d/%d instrumented methods/fields",
                transformedClasses, instrumentedMethods, instrumentedFields);

        Log.log("stats: runtime: %d static final fields saved", staticFieldsSaved);

        Log.log("stats: runtime: %d threads active, %d invocations, %d invocations saved (%.3f%%):",
                threads.length, totalInvocations, invocationsSaved, percentageSaved);

        for (Runtime.ThreadState thread : threads) {
            float threadPercentage = ((float) thread.invocations()) * 100f / (totalInvocations == 0 ? 1 : totalInvocations);
            // This truncates to two decimals: 33.339 becomes 33.33. The padded strings keep the
            // thread columns aligned.
            threadPercentage = (long) (threadPercentage * 100) / 100f;  // 2 digits
            Log.log("stats: runtime:   thread %d: %d invocations, %.2f%% of total",
                    String.format("%3d", thread.threadId),
                    String.format("%12d", thread.invocations()),
                    String.format("%5.2f", threadPercentage));
        }

        // Print the most-called methods and assigned fields. The member states are copied so they can be sorted.
        final MemberState[] stateCopy = new MemberState[Runtime.memberCount];
        // Only the first memberCount slots are copied. Sorting the copy leaves the order of
        // Runtime.members unchanged.
        System.arraycopy(Runtime.members, 0, stateCopy, 0, Runtime.memberCount);
        Arrays.sort(stateCopy, (m1, m2) -> m2.callCount - m1.callCount);

        int totalFieldsAndMethods = 0;
        for (MemberState state : stateCopy)
            totalFieldsAndMethods += state.callCount;
        if (totalFieldsAndMethods == 0)
            totalFieldsAndMethods = 1;  // Deal with division by zero below

        // Print only the top entries and tally the rest.
        final int topCount = 200;
        int methodCount = instrumentedMethods + instrumentedFields;
        int max = RuntimeUtil.clampToLimit(topCount, methodCount);
        int top = 0;

        Log.log("stats: runtime: top %d (of %d) most frequently called methods / assigned fields:", max, methodCount);

        // This is decremented after each printed entry, so the first entry is printed even when
        // max is zero.
        int remaining = max;

        // Call counts per package, keyed by the first two elements of the class name.
        Map<String, Integer> packageCallCounts = new LinkedHashMap<>();

        for (MemberState state : stateCopy) {
            final String type = state.info.kind == MethodKind.FIELD ? "assig." : "calls ";
            Log.log("stats: runtime: %s %s,  %s%%, id %d, %s.%s%s",
                    String.format("%9d", state.callCount),
                    type,
                    String.format("%5.2f", state.callCount * 100f / totalFieldsAndMethods),
                    String.format("%5d", state.info.uniqueId),
                    RuntimeUtil.toClassName(state.info.className),
                    state.info.methodName,
                    state.info.descriptor);

            // Update package counts by key of first 2 elements
            String classInternalName = state.info.className;
            // Keeps the name up to its second slash: "org/example/foo/Bar" gives "org/example".
            // With fewer than two slashes, indexOf returns -1 and the whole name is kept, e.g.
            // "foo/Bar".
            int secondIndex = classInternalName.indexOf('/', classInternalName.indexOf('/') + 1);
            if (secondIndex > 0) {
                classInternalName = classInternalName.substring(0, secondIndex);
            }

            // Only printed entries reach this line, so the package totals cover just the top
            // entries.
            packageCallCounts.compute(classInternalName, (key, count) -> count == null ? state.callCount : count + state.callCount);

            // Stop once the top entries are printed.
            top += state.callCount;
            remaining -= 1;
            if (remaining <= 0)
                break;
        }

        // Test if we skipped any.
        if (max < methodCount) {
            // This is the sum of the entries not printed. If there were no calls at all, the total
            // was forced to 1 above.
            int others = totalFieldsAndMethods - top;
            Log.log("stats: runtime: %s cal/as,  %s%%, all other %d methods/fields",
                    String.format("%9d", others),
                    String.format("%5.2f", others * 100f / totalFieldsAndMethods),
                    methodCount - max);
        }

        // The lambda below needs an effectively final copy of the total.
        final int totalCount = totalFieldsAndMethods;

        // Print methods per package.
        Log.log("stats by package: number of calls, %% of total calls, package pattern");

        // Sorted by count, highest first. The sort is stable on this ordered stream, so ties keep
        // the order in which their packages were first seen.
        packageCallCounts.entrySet()
                .stream()
                .sorted(Comparator.comparingInt(Map.Entry<String, Integer>::getValue).reversed())
                .forEach(e -> Log.log("%s %s%% %s.**",
                        String.format("%9d", e.getValue()),
                        String.format("%5.2f", e.getValue() * 100f / totalCount),
                        e.getKey().replace('/', '.')));
    }
}
