package com.zalviren.cover.agent.coverage;

/**
 * Static method calls that are invoked by the instrumentation to track coverage.
 */
public class CoverageRuntime {

  /**
   * Read by every hook; while false, all hooks return without touching either model.
   */
  private static volatile boolean coverageEnabled = false;

  public static boolean isActive() {
    return coverageEnabled;
  }

  /**
   * Enable coverage recording.
   *
   * @param recordingFilter A filter that returns `true` if the class being executed should be recorded.
   */
  public static void enableCoverage(RecordingFilter recordingFilter) {
    // Edge recording is started, and its state cleared, before the flag lets hooks run.
    EdgeCoverageRuntime.startRecording(recordingFilter);
    coverageEnabled = true;
  }

  public static void disableCoverage() {
    // Edge recording is stopped before the flag is cleared. Block coverage then stops too, because
    // every hook checks the flag.
    EdgeCoverageRuntime.stopRecording();
    coverageEnabled = false;
  }

  /**
   * Reset all coverage information of both coverage models.
   */
  public static void reset() {
    EdgeCoverageRuntime.reset();
    BlockCoverageRuntime.reset();
  }

  public static void onMethodEntry(int classIndex) {
    if (coverageEnabled) {
      BlockCoverageRuntime.onMethodEntry(classIndex);
    }
  }

  /**
   * If we might exit instrumented code without calling onBasicBlockHit, then we must call this
   * method.
   */
  public static void onBasicBlockSpecialExit(Class<?> blockClass) {
    // invoke both coverage models, both should be thread-safe
    if (coverageEnabled) {
      // Block coverage is updated first, then edge coverage.
      BlockCoverageRuntime.onBasicBlockSpecialExit();
      EdgeCoverageRuntime.onBasicBlockSpecialExit(blockClass);
    }
  }

  public static void onBasicBlockHit(int basicBlockId, Class<?> blockClass) {
    // invoke both coverage models, both should be thread-safe
    if (coverageEnabled) {
      BlockCoverageRuntime.onBasicBlockEntry(basicBlockId);
      EdgeCoverageRuntime.onBasicBlockHit(basicBlockId, blockClass);
    }
  }

  public static void onCatchBlockEntry(int catchBasicBlockId, int previousBasicBlockId, 
          Class<?> blockClass) {
    if (coverageEnabled) {
      // Catch entries are recorded only by the edge model.
      EdgeCoverageRuntime.onCatchBlockEntry(catchBasicBlockId, previousBasicBlockId, blockClass);
    }
  }

  /**
   * When an artificial if-statement causes a branching we call this method.
   *
   * @param isTrueBranch True if the if-statement is true.
   */
  public static void onArtificialBranching(boolean isTrueBranch, Class<?> blockClass) {
    if (coverageEnabled) {
      EdgeCoverageRuntime.onArtificialBranching(isTrueBranch, blockClass);
    }
  }

  /**
   * Ensure that the {@link CoverageRuntime} class is loaded, this ensures that the two type of
   * coverage are loaded.
   */
  public static void ensureLoaded() {
    BlockCoverageRuntime.ensureLoaded();
    EdgeCoverageRuntime.ensureLoaded();
  }
}
