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
 * {@link EdgeCoverageRuntime#startRecording(RecordingFilter)} should be called before the
 * execution of the code under test and {@link EdgeCoverageRuntime#stopRecording()} after. Each time
 * a basic block is executed, {@link EdgeCoverageRuntime#onBasicBlockHit(int, Class)} should be
 * called, when a basic block is marked as a catch-all
 * {@link EdgeCoverageRuntime#onCatchBlockEntry(int, int, Class)} should be called and when a
 * basic block is an exception or return branch, {@link EdgeCoverageRuntime#onBasicBlockSpecialExit(Class)}
 * should be called. Whenever an artificial {@code if} statement is inserted for coverage purposes
 * the {@link EdgeCoverageRuntime#onArtificialBranching(boolean, Class)} should be called.
 *
 * <p>The methods of this class should be able to be executed in a multi-threaded context.
 *
 * @see #onEdgeHit(int, long, long, Class) for how paths are created.
 */
public class EdgeCoverageRuntime {
    /**
     * Goes in the low half of an edge to mean a return or exit.
     */
    static final int BLOCK_EXIT_ID = -1;
    // Artificial branching ids, these numbers must be smaller than any index.
    static final long ARTIFICIAL_BLOCK_ID_TRUE = -15;
    /**
     * Block ids are non-negative, so no encoded edge, even one from -1, can equal -15 or -16.
     */
    static final long ARTIFICIAL_BLOCK_ID_FALSE = -16;

    /**
     * Returns the live instance, so later hits and clears show through it.
     */
    public static EdgeCoverage getPathCounters() {
        return pathCounters;
    }

    // Tracks recorded paths.
    private static EdgeCoverage pathCounters = new EdgeCoverage();

    // Trace log of the current execution, only used for debugging.
    private static BufferedWriter log;
    private static String lastCaller;

    /**
     * Tracks past execution points for each thread or more precisely for each thread id hash. It is
     * possible that multiple threads will have the same thread id hash.
     */
    private static int[] previousLocation = new int[1 << 8];

    // The filter that defines what is recorded.
    private static RecordingFilter recordingFilter = null;

    // Numbers the trace log files, one per reset().
    private static int executionCounter = 0;

    public static void reset() {
        pathCounters.clear();
        // Every slot restarts at 0, so a thread's first edge is recorded as coming from block 0.
        Arrays.fill(previousLocation, 0);
        // One trace file is opened per reset, numbered 00000001.txt, 00000002.txt and so on, and
        // only at TRACE level with saving enabled.
        if (AgentLogging.agentLogLevel == AgentLogLevel.TRACE && AgentLogging.shouldSaveCoverageDebugLogs) {
            try {
                if (log != null) {
                    try {
                        log.flush();
                        log.close();
                    } catch (IOException e) {
                        // noop
                    }
                }
                // debugInformationDirectory must be set here; only IOException is caught.
                final Path logDirectory = AgentLogging.debugInformationDirectory.resolve("execs");
                Files.createDirectories(logDirectory);
                final Path logFile = logDirectory.resolve(String.format("%08d.txt", ++executionCounter));
                log = Files.newBufferedWriter(logFile.toFile().toPath(), Charset.defaultCharset());
                lastCaller = "";
            } catch (IOException e) {
                // A log that cannot be opened makes reset itself fail.
                throw new RuntimeException("Unable to initialize a tracing log", e);
            }
        }
    }

    /**
     * Start of code under test recording.
     *
     * @param filter An interface that filters which {@link Class} basic blocks will be recorded
     * against. N.B. This does not prevent execution as the filter check is post
     * basic block execution.
     */
    public static void startRecording(RecordingFilter filter) {
        recordingFilter = filter;
        // A new recording starts every thread from block 0, as reset() does.
        Arrays.fill(previousLocation, 0); // Reset all the threads last visited basic block ids.
        pathCounters.clear();
    }

    public static void stopRecording() {
        // A null filter makes every hook record nothing.
        recordingFilter = null;
        final BufferedWriter currentLog = log;
        if (currentLog != null) {
            try {
                currentLog.flush();
            } catch (IOException e) {
                // ignore logging exception
            }
        }
    }

    private static void onEdgeHit(
            int threadId255,
            long prevBlockId,
            long currentBlockId,
            Class<?> blockClass) {
        // Blocks of filtered-out classes do not update previousLocation either, so the next
        // recorded edge starts from the last recorded block.
        if (recordingFilter == null || !recordingFilter.matches(blockClass)) {
            return;
        }
        // Edge 3 -> 7 is 0x0000000300000007. The mask keeps a negative current id from
        // sign-extending over the previous id.
        pathCounters.add((prevBlockId << 32) | (currentBlockId & 0x00000000FFFFFFFFL));
        // Storing -1 after an exit makes the next edge start from -1.
        previousLocation[threadId255] = (int) currentBlockId;
        if (AgentLogging.agentLogLevel == AgentLogLevel.TRACE && log != null) {
            debug((int) currentBlockId, threadId255, (int) prevBlockId);
        }
    }

    /** Called from the code under test when a basic block {@code currentBlockId} is executed. */
    public static synchronized void onBasicBlockHit(int currentBlockId, Class<?> blockClass) {
        // The class lock serialises all hooks. Thread id 300 uses slot 44, and threads sharing a
        // slot share one previous block.
        int threadId255 = (int) (Thread.currentThread().getId()) & 0x000000FF;
        long prevBlockId = previousLocation[threadId255];
        onEdgeHit(threadId255, prevBlockId, currentBlockId, blockClass);
    }

    /**
     * Called from the code under test when a catch block is entered.
     *
     * @param currentBlockId current block id
     * @param prevBlockId previous thrown block id (thrown instruction number, truncated)
     */
    public static synchronized void onCatchBlockEntry(int currentBlockId, int prevBlockId, Class<?> blockClass) {
        int threadId255 = (int) (Thread.currentThread().getId()) & 0x000000FF;
        // The edge runs from the throwing instruction's id, not the thread's previous block; the
        // slot is then set to -1.
        onEdgeHit(threadId255, prevBlockId, currentBlockId, blockClass);
        // Invalidate the previous location after entering a catch block.
        previousLocation[threadId255] = -1;
    }

    /**
     * Called from the code under test when a catch-all basic block that might be the last exit from
     * a chain of basic blocks is executed. This allows us to handle the case of: A -> B -> exit
     * where block B throws a {@link Throwable}, where we would otherwise see block A and block B
     * but no exit path B.
     */
    public static synchronized void onBasicBlockSpecialExit(Class<?> blockClass) {
        // Records previous -> -1, which also leaves -1 as the thread's previous block.
        onBasicBlockHit(BLOCK_EXIT_ID, blockClass);
    }

    /**
     * Should true or false be returned in the instrumented artificial `if`-statement leading to coverage goals
     * like edge:artificial_true and edge:artificial_false.
     *
     * @param saveTrue true if the artificial if-statement is true.
     */
    public static synchronized void onArtificialBranching(boolean saveTrue, Class<?> blockClass) {
        if (recordingFilter == null || !recordingFilter.matches(blockClass)) {
            return;
        }
        // Artificial branches neither use nor change previousLocation.
        pathCounters.add(saveTrue ? ARTIFICIAL_BLOCK_ID_TRUE : ARTIFICIAL_BLOCK_ID_FALSE);
    }

    private static void debug(int currentBlockId, int threadId, int prevBlockId) {
        // Records frames 2 and 3 plus the count of the remaining frames. A stack of only 3 frames
        // falls to the else branch.
        final StackTraceElement[] stack = new Exception().getStackTrace();
        final String caller;
        if (stack.length >= 4) {
            caller = stack[2].toString() + ", " + stack[3].toString() + ", +" + (stack.length - 4);
        } else {
            caller = stack[2].toString() + ", +0";
        }

        final StringBuilder sb = new StringBuilder();
        printIntRightAdjusted(sb, threadId, 10);
        sb.append(' ');
        printIntRightAdjusted(sb, currentBlockId, 10000);
        sb.append(' ');
        printIntRightAdjusted(sb, prevBlockId, 10000);
        sb.append(' ');
        // A repeated caller is written as "^" to keep the log short.
        if (caller.equals(lastCaller)) {
            sb.append('^');
        } else {
            sb.append(caller);
            lastCaller = caller;
        }
        sb.append('\n');

        try {
            log.write(sb.toString());
        } catch (IOException e) {
            // ignore logging exception
        }
    }

    private static void printIntRightAdjusted(StringBuilder sb, int i, int max) {
        // Pads to the digit width of max: 42 with max 10000 gives "   42" and 0 with max 10 gives
        // " 0". Negative numbers come out one character wider.
        for (; i < max && max > 1; max /= 10) {
            sb.append(' ');
        }
        sb.append(i);
    }

    /**
     * Ensure <i>this</i> {@link Class} is loaded.
     */
    public static void ensureLoaded() {
        // Do nothing as the class is already loaded.
    }
}
