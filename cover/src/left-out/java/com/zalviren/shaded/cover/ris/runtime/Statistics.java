/*
 * Accumulates counters and timestamps for one agent run and writes them to DiagnosticLog as one
 * report. The count methods do nothing unless AgentSettings.SHOW_STATS is set, while the timing
 * setters always store their value. printStatistics expects setStartTime, setPremainEndTime and
 * recordEndTime to have run in that order. It combines these fields with the per-thread invocation
 * counts taken from Runtime.ThreadStats.
 */
package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.shaded.cover.ris.runtime.util.DiagnosticLog;

import java.util.Arrays;

/**
 * Collects various statistics about Runtime execution.
 */
public class Statistics {
    private long savedInvocations = 0;
    private long savedStaticFields = 0;

    private int transformedClasses;
    private int instrumentedMethods;
    private int instrumentedFields;

    private long startTime, premainEndTime, endTime;

    public final void countSavedInvocation() {
        if (!AgentSettings.SHOW_STATS) return;
        savedInvocations += 1;
    }

    public final void countSavedStaticField() {
        if (!AgentSettings.SHOW_STATS) return;
        savedStaticFields += 1;
    }

    public final void countTransformedClass() {
        if (!AgentSettings.SHOW_STATS) return;
        transformedClasses += 1;
    }

    public final void countInstrumentedMethod() {
        if (!AgentSettings.SHOW_STATS) return;
        instrumentedMethods += 1;
    }

    public final void countInstrumentedField() {
        if (!AgentSettings.SHOW_STATS) return;
        instrumentedFields += 1;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final void setPremainEndTime(long premainEndTime) {
        this.premainEndTime = premainEndTime;
    }

    public final void recordEndTime() {
        endTime = System.currentTimeMillis();
    }

    public final void printStatistics() {
        if (!AgentSettings.SHOW_STATS) return;
        assert !Runtime.current().isRecording() : "We use the JCL here, please disable recording before calling";
        Runtime.ThreadStats[] threads;
        long total = 0;
        float totalTime, premainTime;
        float savedPercent;

        // The timestamps must not decrease in call order, and the seconds below are millisecond
        // differences divided by 1000.
        assert startTime <= premainEndTime;
        assert premainEndTime <= endTime;
        totalTime = (endTime - startTime) / 1000f;
        premainTime = (premainEndTime - startTime) / 1000f;
        String human = "";
        if (totalTime >= 60) {
            // The cast binds before the division, so a run of 125.4s gives 125/60 = 2 and 125%60 =
            // 5, printed as " (2m 5s)". Runs under a minute print no suffix.
            human = String.format(" (%dm %ds)", ((int) totalTime / 60), ((int) totalTime % 60));
        }
        DiagnosticLog.info("stats: total JVM run time: %.1fs%s", totalTime, human);
        DiagnosticLog.info("stats: agent premain: %.1fs", premainTime);

        threads = Runtime.ThreadStats.all();
        // Sorts threads by invocation count, highest first, so the per-thread lines below come out
        // in that order.
        Arrays.sort(threads, (a, b) -> Long.compare(b.invocations(), a.invocations()));

        for (Runtime.ThreadStats thread : threads) {
            total += thread.invocations();
        }
        savedPercent = savedInvocations * 100f /
                (total == 0 ? 1 : total);
        // Truncates rather than rounds, to three decimals: 1 saved of 3 gives 33.3333, then 33333,
        // then 33.333.
        savedPercent = (long) (savedPercent * 1000) / 1000f;

        DiagnosticLog.info("stats: runtime: %d transformed classes, %d/%d instrumented " +
                "methods/fields", transformedClasses, instrumentedMethods,
                instrumentedFields);
        DiagnosticLog.info("stats: runtime: %d static final fields saved", savedStaticFields);
        DiagnosticLog.info("stats: runtime: %d threads active, %d invocations, %d " +
                        "invocations saved (%.3f%%)",
                threads.length, total, savedInvocations, savedPercent);
        // one log entry per thread
        for (Runtime.ThreadStats thread : threads) {
            float percent = thread.invocations() * 100f /
                    (total == 0 ? 1 : total);
            // The same truncation at two decimals: 2 of 3 invocations gives 66.666, then 6666,
            // then 66.66.
            percent = (long) (percent * 100) / 100f;
            DiagnosticLog.info("stats: runtime: thread %d, %d invocations, %.2f%% of " +
                            "total",
                    thread.threadId, thread.invocations(), percent);
        }
    }
}
