package com.zalviren.cover.agent.coverage;

import com.zalviren.cover.agent.common.AgentLogLevel;
import com.zalviren.cover.agent.common.AgentLogging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Code recorded for later contains calls to this in order to pass path coverage information
 * This works by marking basic blocks and the edges between them and pushing them to the agent as they are created
 * along the execution traces
 * <p>
 * This class is also not necessarily thread safe, as there can be multiple traces running at the same time
 * There is no guarantee on format of output, as no information is retained about each trace in isolation
 *
 */
public class EdgeCoverageRuntime {

    /**
     * When an exception "jumps" to an exception handler or finally block, we record this event as
     * a jump from pseudo-block CATCH_BLOCK_ID - exceptionCounter
     */
    static final int CATCH_BLOCK_ID = -2;

    /**
     * When a method finishes execution, we record this event as a jump from regular block to BLOCK_EXIT_ID.
     * The terminator block is identical to all other basic blocks.
     * It has a unique ID, and we record the edge from the calling block to it.
     */
    static final int BLOCK_EXIT_ID = -1;

    static final long ARTIFICIAL_BLOCK_ID_TRUE = -15;
    static final long ARTIFICIAL_BLOCK_ID_FALSE = -16;


    private static EdgeCoverage pathCounters = new EdgeCoverage();
    private static BufferedWriter log;
    private static String lastCaller;

    /**
     * Last block per hashed thread slot (id & 0xFF). A value of 0 after a reset makes the first
     * edge start from block 0.
     */
    private static int[] previousLocation = new int[256];
    private static RecordingFilter recordingFilter = null;
    private static int executionCounter = 0;

    /**
     * Starts a clean recording for a new method execution.
     */
    public static void reset() {
        pathCounters.clear();
        Arrays.fill(previousLocation, 0);
        if (AgentLogging.agentLogLevel == AgentLogLevel.TRACE && AgentLogging.shouldSaveCoverageDebugLogs) {
            try {
                if (log != null) {
                    try {
                        log.flush();
                        log.close();
                    } catch (IOException e) {
                    }
                }
                Path directory = AgentLogging.debugInformationDirectory.resolve("execs");
                Files.createDirectories(directory);

                // Each reset opens a new numbered file, for example 00000001.txt. The old writer
                // is flushed and closed first, ignoring failures.
                final Path path = directory.resolve(String.format("%08d.txt", ++executionCounter));
                log = Files.newBufferedWriter(path.toFile().toPath(), Charset.defaultCharset());
                // Cleared so the first line of the new file prints its caller in full.
                lastCaller = "";

            } catch (IOException ex) {
                throw new RuntimeException("Unable to initialize a tracing log", ex);
            }
        }
    }

    /**
     * Starts recording with the given recording filter.
     * Not thread-safe.
     */
    public static void startRecording(RecordingFilter filter) {
        recordingFilter = filter;
        Arrays.fill(previousLocation, 0);
        pathCounters.clear();
    }

    /**
     * Stops recording. Not thread-safe.
     */
    public static void stopRecording() {
        recordingFilter = null;
        final BufferedWriter currentLog = log;
        if (currentLog != null) {
            try {
                currentLog.flush();
            } catch (IOException e) {
            }
        }
    }

    private static void onEdgeHit(int tid, long previousLocationId, long currentLocationId, Class<?> hittingClass) {
        if (recordingFilter == null || !recordingFilter.matches(hittingClass)) {
            return;
        }
        // The & binds tighter than |, so only the destination is masked. Without the mask a
        // negative id would sign-extend over the source. For example, source 3 and destination -1
        // give 0x00000003FFFFFFFF.
        pathCounters.add((previousLocationId << 32) | currentLocationId & 0xFFFFFFFFL);
        previousLocation[tid] = (int) currentLocationId;
        if (AgentLogging.agentLogLevel == AgentLogLevel.TRACE || EdgeCoverage.DEBUG_LOGGING) {
            debug((int) currentLocationId, tid, (int) previousLocationId);
        }
    }

    public static synchronized void onBasicBlockHit(int basicBlockId, Class<?> hittingClass) {
        int threadId = (int) Thread.currentThread().getId() & 0xFF;
        onEdgeHit(threadId, previousLocation[threadId], basicBlockId, hittingClass);
    }

    public static synchronized void onCatchBlockEntry(int handlerBasicBlockId, int basicBlockId, Class<?> hittingClass) {
        int thisThreadId = (int) Thread.currentThread().getId() & 0xFF;

        onEdgeHit(
                thisThreadId,
                CATCH_BLOCK_ID - basicBlockId,
                handlerBasicBlockId,
                hittingClass);

        if (recordingFilter == null || !recordingFilter.matches(hittingClass)) {
            return;
        }
        // Overwrites the handler id set by onEdgeHit, so the handler's next block is recorded as
        // coming from CATCH_BLOCK_ID. This uses the same filter check, so skipped classes leave
        // the slot untouched.
        previousLocation[thisThreadId] = CATCH_BLOCK_ID;
    }

    public static synchronized void onBasicBlockSpecialExit(Class<?> hittingClass) {
        // After this call the thread's previous location is BLOCK_EXIT_ID. The next block hit in
        // that thread therefore records an edge from exit.
        onBasicBlockHit(BLOCK_EXIT_ID, hittingClass);
    }

    public static synchronized void onArtificialBranching(boolean artificialBranchingValue, Class<?> hittingClass) {
        if (recordingFilter == null || !recordingFilter.matches(hittingClass)) {
            return;
        }
        // Stored as bare values, not source/destination pairs.
        pathCounters.add(artificialBranchingValue ? ARTIFICIAL_BLOCK_ID_TRUE : ARTIFICIAL_BLOCK_ID_FALSE);
    }

    public static EdgeCoverage getPathCounters() {
        return pathCounters;
    }

    public static final Map<Integer, String> DEBUG_BLOCK_TO_HUMAN_READABLE = new LinkedHashMap<Integer, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, String> eldest) {
            // Evicts the oldest insertion once the map holds more than 10,000 blocks.
            if (size() > 10_000) return true;
            else return false;
        }
    };

    private static void debug(int block, int tid, int lastId) {
        StackTraceElement[] stackTrace = new Exception().getStackTrace();
        String where;
        // Index 0 is debug. Through CoverageRuntime.onBasicBlockHit, indexes 1 to 3 are onEdgeHit,
        // the EdgeCoverageRuntime entry point and the CoverageRuntime forwarder. Index 4 is then
        // the instrumented code.
        if (stackTrace.length > 4)
            where = stackTrace[4].toString();
        else
            where = stackTrace[2].toString() + ", +0";

        DEBUG_BLOCK_TO_HUMAN_READABLE.put(block, where);
        StringBuilder line = new StringBuilder();
        printIntRightAdjusted(line, tid, 10);
        line.append(' ');
        printIntRightAdjusted(line, block, 10000);
        line.append(' ');
        printIntRightAdjusted(line, lastId, 10000);
        line.append(' ');

        // In case the same caller shows up twice in a row, print ^ instead
        if (where.equals(lastCaller)) {
            line.append('^');
        } else {
            line.append(where);
            lastCaller = where;
        }
        line.append('\n');

        if (log != null) {
            try {
                log.write(line.toString());
            } catch (IOException ignored) {
            }
        }
    }

    private static void printIntRightAdjusted(StringBuilder sb, int i, int max) {
        // Pads to the digit count of max. For example, 7 with max 10000 becomes four spaces then
        // 7, and 123 becomes two spaces then 123.
        while ((i < max) && (max > 1)) {
            sb.append(' ');
            max = max / 10;
        }
        sb.append(i);
    }

    public static void ensureLoaded() {
    }
}
