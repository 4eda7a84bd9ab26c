package com.zalviren.cover.agent.coverage;

import com.zalviren.cover.agent.common.AgentLogLevel;
import com.zalviren.cover.agent.common.AgentLogging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * EdgeCoverageRuntime stores the edge coverage of the tests on the current class that we are
 * analyzing.
 */
public class EdgeCoverageRuntime {
  /**
   * -1 prints as "exit" in the low half and as "catch" in the high half.
   */
  static final int BLOCK_EXIT_ID = -1;
  static final long ARTIFICIAL_BLOCK_ID_TRUE = -15;
  static final long ARTIFICIAL_BLOCK_ID_FALSE = -16;

  /**
   * One set is shared by all threads; reset and startRecording clear it.
   */
  private static EdgeCoverage pathCounters = new EdgeCoverage();

  public static EdgeCoverage getPathCounters() {
    return pathCounters;
  }

  // Debug facilities
  private static BufferedWriter log;
  private static String lastCaller;

  /** Reset edge coverage counters. */
  public static void reset() {
    pathCounters.clear();
    // 0 becomes the previous id for the first block each thread slot hits after a reset.
    Arrays.fill(previousLocation, 0);

    // A new log is opened only at TRACE with saving enabled. Otherwise the old writer is kept, and
    // while it is null debug writes nothing.
    if (AgentLogging.agentLogLevel == AgentLogLevel.TRACE
        && AgentLogging.shouldSaveCoverageDebugLogs) {
      try {
        if (log != null) {
          try {
            log.flush();
            log.close();
          } catch (IOException ignored) {
          }
        }
        Path logDirectory = AgentLogging.debugInformationDirectory.resolve("execs");
        Files.createDirectories(logDirectory);
        // Each reset gets its own file, numbered in order: the third reset writes
        // execs/00000003.txt.
        Path logFile = logDirectory.resolve(String.format("%08d.txt", ++executionCounter));
        log = Files.newBufferedWriter(logFile.toFile().toPath(), Charset.defaultCharset());
        lastCaller = "";
      } catch (IOException e) {
        // If the log cannot be opened, the reset is aborted.
        throw new RuntimeException("Unable to initialize a tracing log", e);
      }
    }
  }

  /**
   * The array is indexed by thread id & 0xFF, so threads whose ids agree modulo 256, such as 5 and
   * 261, share one slot.
   */
  private static int[] previousLocation = new int[256]; // one location per thread

  private static RecordingFilter recordingFilter = null;

  private static int executionCounter = 0;

  // Static methods

  public static void startRecording(RecordingFilter filter) {
    recordingFilter = filter;
    Arrays.fill(previousLocation, 0);
    pathCounters.clear();
  }

  public static void stopRecording() {
    recordingFilter = null;
    final BufferedWriter currentLog = log;
    if (currentLog != null) {
      try {
        currentLog.flush();
      } catch (IOException ignored) {
      }
    }
  }

  // Recorder

  private static void onEdgeHit(int currentThreadId255, long prevBlockId, long currentBlockId,
      Class<?> blockClass) {
    if (recordingFilter != null && recordingFilter.matches(blockClass)) {
      // The mask stops a negative current id from sign-extending over the high half. Previous 3
      // and current -1 pack as 0x00000003FFFFFFFF.
      pathCounters.add(prevBlockId << 32 | (currentBlockId & 0xFFFFFFFFL));

      // Only hits in matching classes move the previous location, so an edge links the last
      // matching block to the next matching one.
      previousLocation[currentThreadId255] = (int) currentBlockId;
      if (AgentLogging.agentLogLevel == AgentLogLevel.TRACE) {
        debug((int) currentBlockId, currentThreadId255, (int) prevBlockId);
      }
    }
  }

  /**
   * The class lock covers both the read and the update of previousLocation. onEdgeHit is reached
   * only from these synchronized hooks.
   */
  public static synchronized void onBasicBlockHit(int currentBlockId, Class<?> blockClass) {
    int currentThreadId255 = (int) (Thread.currentThread().getId()) & 0xFF;
    long prevBlockId = previousLocation[currentThreadId255];
    onEdgeHit(currentThreadId255, prevBlockId, currentBlockId, blockClass);
  }

  /** Hook for reentering exception handler. */
  public static synchronized void onCatchBlockEntry(int basicBlockId, int instructionNumber,
      Class<?> clazz) {
    int currentThreadId255 = (int) (Thread.currentThread().getId()) & 0xFF;
    // The instruction number takes the place of the previous block id for this edge.
    onEdgeHit(currentThreadId255, instructionNumber, basicBlockId, clazz);
    // Setting -1 here makes the next block's edge print as coming from "catch".
    if (recordingFilter != null && recordingFilter.matches(clazz)) {
      // After entering a catch block the previous location is marked as the exit marker.
      previousLocation[currentThreadId255] = BLOCK_EXIT_ID;
    }
  }

  public static synchronized void onBasicBlockSpecialExit(Class<?> clazz) {
    // Records an edge to -1 and leaves -1 as the previous location.
    onBasicBlockHit(BLOCK_EXIT_ID, clazz);
  }

  public static synchronized void onArtificialBranching(boolean boolArgument, Class<?> blockClass) {
    if (recordingFilter != null && recordingFilter.matches(blockClass)) {
      // These are stored as whole values, not packed, and previousLocation is left untouched.
      pathCounters.add(boolArgument ? ARTIFICIAL_BLOCK_ID_TRUE : ARTIFICIAL_BLOCK_ID_FALSE);
    }
  }

  /**
   * By calling this function we can ensure that the class and the static methods are fully loaded
   * by the Java ClassLoader.
   */
  public static void ensureLoaded() {
  }

  // DEBUGGING's methods, printing the execution and other information for debugging purposes.

  private static void debug(int currentBlockId, int threadId, int prevBlockId) {
    if (log == null) {
      return;
    }
    StackTraceElement[] stack = new Exception().getStackTrace();
    String caller;
    if (stack.length >= 4) {
      // Advance two deeper steps, we want a class/method that called a branch instruction
      // rather than a jump to the branch (debug).
      caller = stack[2].toString() + ", " + stack[3].toString() + ", +" + (stack.length - 4);
    } else {
      // debug is reached only through onEdgeHit from a hook, so at least three frames exist.
      caller = stack[2].toString() + ", +0";
    }

    // This is costly to run, but it is great for debugging!
    StringBuilder sb = new StringBuilder();
    // Values below max are padded. With max 10, 5 prints as " 5". With max 10000, 7 prints as "
    // 7" and 123 prints as "  123".
    printIntRightAdjusted(sb, threadId, 10);
    sb.append(' ');
    printIntRightAdjusted(sb, currentBlockId, 10000);
    sb.append(' ');
    printIntRightAdjusted(sb, prevBlockId, 10000);
    sb.append(' ');
    // When the caller matches the previous line's, it is written as '^' to keep the log short.
    if (caller.equals(lastCaller)) {
      sb.append('^');
    } else {
      sb.append(caller);
      lastCaller = caller;
    }
    sb.append('\n');
    try {
      log.write(sb.toString());
    } catch (IOException ignored) {
    }
  }

  // Print an integer into the string builder with right-adjust, using the max value
  // for to adjust the string by padding space in front of the given i value.
  private static void printIntRightAdjusted(StringBuilder sb, int i, int max) {
    // Adds one space per power of ten above i and stops once max reaches 1. For example, 0 with
    // max 10000 gives four spaces, then "0".
    while (i < max && max > 1) {
      sb.append(' ');
      max = max / 10;
    }
    sb.append(i);
  }
}
