/*
 * Forwards coverage callbacks from instrumented code to EdgeCoverageRuntime, but only while a
 * volatile flag is set, so hits before enableCoverage or after disableCoverage are dropped here.
 * reset and ensureLoaded pass through whatever the flag says.
 */
package com.zalviren.cover.agent.coverage;

public class CoverageRuntime {
    /**
     * Volatile, so a toggle by the controlling thread is seen by every thread running instrumented
     * code.
     */
    private static volatile boolean coverageEnabled = false;

    public static boolean isActive() {
        return coverageEnabled;
    }

    public static void enableCoverage(RecordingFilter recordingFilter) {
        // The filter is installed before the flag turns true, so the first forwarded hit already
        // has a filter to match against.
        EdgeCoverageRuntime.startRecording(recordingFilter);
        coverageEnabled = true;
    }

    public static void disableCoverage() {
        EdgeCoverageRuntime.stopRecording();
        coverageEnabled = false;
    }

    public static void reset() {
        EdgeCoverageRuntime.reset();
    }

    public static void onBasicBlockSpecialExit(Class<?> clazz) {
        if (coverageEnabled) {
            EdgeCoverageRuntime.onBasicBlockSpecialExit(clazz);
        }
    }

    public static void onBasicBlockHit(int basicBlockId, Class<?> clazz) {
        if (coverageEnabled) {
            EdgeCoverageRuntime.onBasicBlockHit(basicBlockId, clazz);
        }
    }

    public static void onCatchBlockEntry(int handlerBasicBlockId, int basicBlockId, Class<?> clazz) {
        if (coverageEnabled) {
            EdgeCoverageRuntime.onCatchBlockEntry(handlerBasicBlockId, basicBlockId, clazz);
        }
    }

    public static void onArtificialBranching(boolean artificialBranching, Class<?> clazz) {
        if (coverageEnabled) {
            EdgeCoverageRuntime.onArtificialBranching(artificialBranching, clazz);
        }
    }

    public static void ensureLoaded() {
        EdgeCoverageRuntime.ensureLoaded();
    }
}
