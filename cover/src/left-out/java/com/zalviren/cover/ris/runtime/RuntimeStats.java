/*
 * Collects counters and timestamps for the agent run and, at shutdown, logs a summary: run and
 * premain times, totals per thread, the most invoked members and invocation totals grouped by
 * package. The counters change only while AgentConfig.showStats is set, and printStats does
 * nothing otherwise. It reads thread counters through ThreadState.getAll and member counters from
 * AgentRuntime.members, and it expects markEndTime to have been called and recording to be off on
 * the calling thread.
 */
package com.zalviren.cover.ris.runtime;

import com.zalviren.cover.ris.runtime.AgentRuntime.ThreadState;
import com.zalviren.cover.ris.runtime.util.Log;
import com.zalviren.cover.ris.runtime.util.Names;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class RuntimeStats {
    private int transformedClasses;
    private int instrumentedMethods;
    private int instrumentedFields;

    private long savedInvocations = 0L;
    private long staticFinalFieldsSaved = 0L;

    private long premainEndTime;
    private long beginTime;
    private long endTime;

    /**
     * Each recorder counts only when statistics are shown, so the totals stay zero otherwise.
     */
    public final void recordTransformedClass() {
        if (!AgentConfig.showStats) {
            return;
        }

        ++this.transformedClasses;
    }

    public final void recordInstrumentedMethod() {
        if (!AgentConfig.showStats) {
            return;
        }

        ++this.instrumentedMethods;
    }

    public final void recordInstrumentedField() {
        if (!AgentConfig.showStats) {
            return;
        }

        ++this.instrumentedFields;
    }

    public final void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public final void setPremainEndTime(long premainEndTime) {
        this.premainEndTime = premainEndTime;
    }

    public final void markEndTime() {
        this.endTime = System.currentTimeMillis();
    }

    public final void printStats() {
        if (!AgentConfig.showStats) {
            return;
        }

        assert !AgentRuntime.currentThreadState().isRecording()
                : "We use the JCL here, please disable recording before calling";
        // The times must satisfy beginTime <= premainEndTime <= endTime, which requires
        // setBeginTime, setPremainEndTime and markEndTime all to run first.
        assert beginTime <= premainEndTime
                : String.format("Expected beginTime <= premainEndTime but beginTime = %d and premainEndTime = %d",
                        beginTime, premainEndTime);
        assert premainEndTime <= endTime : String.format(
                "Expected premainEndTime <= endTime but premainEndTime = %d and endTime = %d",
                premainEndTime, endTime);

        float totalTime = (float) (endTime - beginTime) / 1000f;
        float premainTime = (float) (premainEndTime - beginTime) / 1000f;

        String extraInfo = "";

        // The cast binds before % and /, so 125.7 s becomes 125 and is shown as (2m 5s).
        if (totalTime >= 60) {
            int seconds = (int) totalTime % 60;
            int minutes = (int) totalTime / 60;
            extraInfo = String.format(" (%dm %ds)", minutes, seconds);
        }

        Log.error("stats: total JVM run time: %.1fs%s", totalTime, extraInfo);
        Log.error("stats: agent premain: %.1fs", premainTime);

        ThreadState[] threads = ThreadState.getAll();
        // Threads are sorted by invocations, highest first.
        Arrays.sort(threads, (o1, o2) -> Long.compare(o2.getInvocations(), o1.getInvocations()));

        long totalInvocations = 0L;

        for (ThreadState thread : threads)
            totalInvocations += thread.getInvocations();

        // The ratio is truncated to three decimals, with a divisor of 1 when nothing was invoked:
        // 5 saved of 2000 gives 0.0025, then 2.5, then 2, then 0.002.
        float savedInvPercent = (float) (long) ((savedInvocations / (float) (totalInvocations == 0 ? 1 : totalInvocations)) * 1000f) / 1000f;

        Log.error("stats: runtime: %d transformed classes, %d/%d instrumented methods/fields", transformedClasses,
                instrumentedMethods, instrumentedFields);
        Log.error("stats: runtime: %d static final fields saved", staticFinalFieldsSaved);

        Log.error(
                "stats: runtime: %d threads active, %d invocations, %d invocations saved (%.3f%%):",
                threads.length, totalInvocations, savedInvocations, savedInvPercent);

        for (ThreadState t : threads) {
            float invocationPercent = t.getInvocations() * 100f
                    / (float) (totalInvocations == 0 ? 1 : totalInvocations);
            // Truncates to two decimals: 1 of 3 invocations gives 33.333, then 3333, then 33.33.
            invocationPercent = (float) (long) (invocationPercent * 100f) / 100f;

            Log.error("stats: runtime:   thread %s: %s invocations, %s%% of total", String.format("%3d", t.threadId),
                    String.format("%12d", t.getInvocations()), String.format("%5.2f", invocationPercent));
        }
        // Only the registered range is copied, so unused slots at the end of the array are left
        // out.
        MethodState[] sorted = new MethodState[AgentRuntime.memberCount];
        System.arraycopy(AgentRuntime.members, 0, sorted, 0, AgentRuntime.memberCount);
        // Members with the most invocations come first.
        Arrays.sort(sorted, (m1, m2) -> Long.compare(m2.invocations, m1.invocations));

        RuntimeStats stats = this;
        int total = stats.instrumentedMethods + stats.instrumentedFields;
        int printed = Names.min(200, total);

        Log.error("stats: runtime: top %d (of %d) most frequently called methods / assigned fields:", printed, total);

        // The loop logs a member before counting down, so the first member is logged even when
        // printed is 0; after that, logging stops once printed members have been shown.
        int remaining = printed;
        Map<String, Integer> packageCalls = new LinkedHashMap<>();

        for (MethodState member : sorted) {
            String assigned = member.method.kind == MethodKind.FIELD ? "assig." : "calls ";

            Log.error(
                    "stats: runtime: %s %s,  %s%%, id %d, %s.%s%s",
                    String.format("%9d", member.invocations),
                    assigned,
                    String.format("%5.2f", 0.00f),
                    String.format("%5d", member.method.uniqueId),
                    Names.toJavaName(member.method.className),
                    member.method.methodName,
                    member.method.descriptor);

            MethodId r = member.method;
            String className = r.className;
            // The package key is the text before the second '/': "com/example/foo/Bar" gives
            // "com/example", while "foo/Bar" or "Bar" has no second '/' and uses the whole class
            // name.
            int separatorIndex = className.indexOf('/');
            separatorIndex = className.indexOf('/', separatorIndex + 1);

            String packageName;

            if (separatorIndex > 0)
                packageName = className.substring(0, separatorIndex);
            else
                packageName = className;

            // Only members shown in the top list add to the per-package sums.
            packageCalls.compute(packageName, (name, counter) -> (counter == null) ? member.invocations : counter + member.invocations);

            if (--remaining <= 0)
                break;
        }

        // Sums the members that were not listed; their percentage is not truncated.
        if (printed < total) {
            long otherInvocations = 0L;
            for (int i = printed; i < sorted.length; i++)
                otherInvocations += sorted[i].invocations;
            Log.error(
                    "stats: runtime: %s cal/as,  %s%%, all other %d methods/fields",
                    String.format("%9d", otherInvocations),
                    String.format("%5.2f", otherInvocations * 100f / (float) (totalInvocations == 0 ? 1 : totalInvocations)),
                    total - printed);
        }

        // Guards the package percentages against division by zero.
        long invocationCount = totalInvocations == 0 ? 1 : totalInvocations;

        Log.error("stats by package: number of calls, %% of total calls, package pattern");

        // Packages are sorted by call count, highest first; the sort on this ordered stream is
        // stable, so ties keep the order in which packages were first put into the LinkedHashMap.
        packageCalls.entrySet()
                .stream()
                .sorted(Comparator.comparingInt(Map.Entry<String, Integer>::getValue).reversed())
                .forEach(entry -> Log.error("%s %s%% %s.**",
                        String.format("%9d", entry.getValue()), String.format("%5.2f", ((float) entry.getValue()) * 100f / (float) invocationCount),
                        entry.getKey().replace('/', '.')));
    }
}
