/*
 * Sets up agent recording once when the class initializes, but only if the runtime is enabled: it
 * creates a trace through TraceManager, opens its writers, records host and VM details and
 * installs a shutdown hook. Instrumented code registers each field and method through
 * registerMember, which hands out dense ids into the members array and writes every member to the
 * members writer. Each thread lazily gets a ThreadState that adds itself to a shared registry, so
 * shutdown can poll all invocation counters until they stop changing. Shutdown then writes
 * per-method hit counts, prints statistics and closes the writers; sessionLock and runtimeStats
 * are handed to the RecordingSession.
 */
package com.zalviren.cover.ris.runtime;

import com.zalviren.cover.ris.runtime.classinfo.ClassIdentity;
import com.zalviren.cover.ris.runtime.shadow.Invocation;
import com.zalviren.cover.ris.runtime.recording.HitsWriter;
import com.zalviren.cover.ris.runtime.recording.MembersWriter;
import com.zalviren.cover.ris.runtime.recording.Recording;
import com.zalviren.cover.ris.runtime.recording.TraceManager;
import com.zalviren.cover.ris.runtime.recording.TraceWriter;
import com.zalviren.cover.ris.runtime.util.Initializer;
import com.zalviren.cover.ris.runtime.util.Log;
import com.zalviren.cover.ris.runtime.util.MemberKey;
import com.zalviren.cover.ris.runtime.util.Names;
import com.zalviren.cover.ris.runtime.util.ObjectList;
import com.zalviren.cover.ris.runtime.util.ObjectMap;
import com.zalviren.cover.ris.runtime.util.ObjectSet;
import com.zalviren.cover.ris.shadow.Transformer;

import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.Arrays;

public final class AgentRuntime {
    private static Object sessionLock;
    private static ThreadLocal<ThreadState> threadStates;
    private static RecordingSession traceWriter;
    private static MembersWriter eventSink;
    private static HitsWriter countWriter;
    private static TraceWriter statsWriter;
    private static boolean shutdownHookAdded = false;
    /**
     * Receives the dotted names of classes passed to unregisterClass; access is synchronized on
     * the set itself.
     */
    private static ObjectSet<String> classFilter;
    public static RuntimeStats runtimeStats;
    /**
     * Indexed by member id: slots 0 to memberCount - 1 are filled and the array is replaced by a
     * larger one when full, so readers must pair it with memberCount.
     */
    public static MethodState[] members;
    public static int memberCount;
    /**
     * Holds field members only, keyed by the dotted class name and the field name.
     */
    private static ObjectMap<MemberKey, MethodState> memberRegistry;

    static {
        try {
            // When the runtime is disabled, every field except shutdownHookAdded keeps its default
            // value.
            if (AgentConfig.runtimeEnabled) {
                AgentRuntime.sessionLock = new Object();
                AgentRuntime.runtimeStats = new RuntimeStats();
                // Each thread gets its own ThreadState on its first get(); the byte-argument
                // constructor lets this lambda reach the private constructor.
                AgentRuntime.threadStates = ThreadLocal.withInitial(() -> {
                    return new ThreadState((byte) 0);
                });

                assert AgentConfig.recDir != null : "Expected non-null trace repository directory";

                TraceManager traces = new TraceManager(Paths.get(AgentConfig.recDir));
                Recording trace = traces.createTrace();

                AgentRuntime.traceWriter = new RecordingSession(trace.openTapeReader(), AgentRuntime.sessionLock,
                        AgentRuntime.runtimeStats);
                AgentRuntime.eventSink = trace.openMembersWriter();
                AgentRuntime.countWriter = new HitsWriter(trace.getHitsPath());
                AgentRuntime.statsWriter = new TraceWriter(trace.getControlPath());
                new Initializer();

                AgentRuntime.classFilter = new ObjectSet<>();
                AgentRuntime.members = new MethodState[4096];
                AgentRuntime.memberRegistry = new ObjectMap<>();
                AgentRuntime.memberCount = 0;

                // The flag keeps a second hook from being added; the hook runs shutdown on its own
                // named thread.
                if (!AgentRuntime.shutdownHookAdded) {
                    Runtime.getRuntime().addShutdownHook(new Thread() {
                        @Override
                        public final void run() {
                            setName("CoverAgentShutdownThread");
                            AgentRuntime.shutdown();
                        }
                    });
                    AgentRuntime.shutdownHookAdded = true;
                }

                String javaVmName = System.getProperty("java.vm.name");
                String javaVmVendor = System.getProperty("java.vm.vendor");
                String javaVmVersion = System.getProperty("java.vm.version");

                String host = InetAddress.getLocalHost().getHostName();

                Log.error("runtime: host '%s', jvm '%s (%s)', version '%s'", host,
                        javaVmName, javaVmVendor, javaVmVersion);
                Log.error("runtime: recording the first %d invocations of every method matching pattern '%s.*'",
                        AgentConfig.maxIpm, AgentConfig.target);
                AgentRuntime.statsWriter.setStartTime(System.currentTimeMillis());
                AgentRuntime.statsWriter.setTargetClass(Names.toJavaName(AgentConfig.target));
                AgentRuntime.statsWriter.setHost(host);
                AgentRuntime.statsWriter.setVmInfo(javaVmName, javaVmVendor, javaVmVersion);
                AgentRuntime.statsWriter.recordWorkingDirectory();
                Log.error("runtime: recording to '%s'", trace.getDirectory());

                AgentRuntime.logFilters("include", AgentConfig.includes);
                AgentRuntime.logFilters("exclude", AgentConfig.excludes);
            }
        } catch (Throwable t) {
            throw new RuntimeException("Unable to initialize the agent runtime", t);
        }
    }

    private static void logFilters(String type, ObjectList<String> filters) {
        int size = filters.size();
        // The colon is added only when filters follow, e.g. "using 0 user include filters" versus
        // "using 2 user exclude filters:".
        Log.error("runtime: using %d user %s filters%s", size, type, size > 0 ? ":" : "");
        for (String filter : filters) {
            Log.error("runtime:  '%s'", filter);
        }
    }

    /**
     * Runs from the shutdown hook; the outer catch keeps any error from escaping, and the final
     * message is logged in every case.
     */
    public static void shutdown() {
        try {
            if (AgentConfig.runtimeEnabled) {
                try {
                    Log.error("runtime: terminate: waiting at most 10s for other threads to stop...");
                    // First polls every 200 ms up to 25 times, then every 500 ms up to 10 times, 5
                    // s each for the 10 s total; waitForIdle returns false once counts stop
                    // changing, so the second phase runs only if the first timed out.
                    if (!waitForIdle(200, 25) || !waitForIdle(500, 10))
                        Log.error("runtime: terminate: done, other threads are idle");
                    else
                        Log.write("runtime: terminate: done, maximum wait time exceeded, moving on...");
                } catch (InterruptedException e) {
                    Log.write("runtime: terminate: done, wait interrupted, moving on...");
                    Log.warn(e);
                }

                // Turns recording off for this thread before the library code below runs;
                // printStats asserts that recording is off.
                currentThreadState().takeRecordingFlag();

                Log.error("runtime: terminate: saving target hit counts...");
                int members = 0;
                int count = 0;

                // Only targeted members of non-excluded classes are counted; hits are maxIpm minus
                // the remaining budget, e.g. maxIpm 100 with 40 remaining gives 60.
                for (int i = 0; i < memberCount; ++i) {
                    MethodState method = AgentRuntime.members[i];
                    if (method.targeted && !method.excludedClass) {
                        assert method.method.kind != MethodKind.FIELD : "Expected non-field member";
                        int invocations = AgentConfig.maxIpm - method.remaining;
                        assert method.remaining >= 0 : String.format("Expected count >= 0 but got %d", method.remaining);
                        assert invocations <= AgentConfig.maxIpm : String.format("Expected count <= %d but got %d", AgentConfig.maxIpm, invocations);
                        AgentRuntime.countWriter.writeHit(method.method, invocations);

                        ++members;
                        count += invocations;
                    }
                }

                // Avoids division by zero when nothing was targeted; the logged target count then
                // shows 1.
                if (members == 0)
                    members = 1;

                // Integer arithmetic truncates to two decimals: count 7 over 3 members gives 700 /
                // 3 = 233, then 2.33.
                float avgHits = (float) (count * 100 / members) / 100.0f;

                Log.error(
                        "runtime: terminate: done, %d fields and methods, %d target methods, average %.2f hits/target",
                        AgentRuntime.memberCount, members, avgHits);
                // Statistics are printed before the writers close, and the trace writers are
                // closed last.
                Transformer.getInstance().close();
                AgentRuntime.statsWriter.setEndTime(System.currentTimeMillis());
                AgentRuntime.runtimeStats.markEndTime();
                AgentRuntime.runtimeStats.printStats();
                Log.error("runtime: terminate: closing trace files...");
                AgentRuntime.statsWriter.close();
                AgentRuntime.traceWriter.close();
                AgentRuntime.eventSink.close();
                AgentRuntime.countWriter.close();
            }
        } catch (Throwable t) {
            Log.error("runtime: terminate: error:");
            Log.error("runtime: terminate: == begin stack trace ==");
            Log.error(t);
            Log.error("runtime: terminate: == end stack trace ==");
        }

        Log.error("runtime: terminate: done, bye!");
    }

    /**
     * Returns false as soon as two consecutive snapshots of all thread counters are equal, and
     * true when attempts run out. The first comparison is against null and always fails, so at
     * least one sleep happens. A thread registering between snapshots changes the array length and
     * counts as activity.
     */
    private static boolean waitForIdle(int sleepMillis, int attempts) throws InterruptedException {
        long[] countsAfter1st = null;
        long[] countsAfter2nd = ThreadState.getInvocationCounts();

        for (int i = 0; i < attempts; i++) {
            if (Arrays.equals(countsAfter1st, countsAfter2nd))
                return false;

            Thread.sleep(sleepMillis);

            countsAfter1st = countsAfter2nd;
            countsAfter2nd = ThreadState.getInvocationCounts();
        }

        return true;
    }

    /**
     * Must be called with recording off on the calling thread. Ids are handed out in call order
     * from 0, and each member, field or method, is written to the members writer before its state
     * is stored.
     */
    public static MethodState registerMember(String className, String name, String descriptor, boolean synthetic) {
        assert AgentConfig.runtimeEnabled : "The runtime must be enabled";
        assert !currentThreadState().isRecording() : "Method recording must be disabled";

        // Doubles the capacity, e.g. 4096 to 8192, and copies the filled slots before the new id
        // is taken.
        if (AgentRuntime.memberCount >= AgentRuntime.members.length) {
            MethodState[] members = new MethodState[AgentRuntime.members.length << 1];
            System.arraycopy(AgentRuntime.members, 0, members, 0, AgentRuntime.members.length);
            AgentRuntime.members = members;
        }

        int id = AgentRuntime.memberCount++;
        MethodKind kind = MethodKind.of(name, descriptor);
        MethodId member = new MethodId(id, kind, className, name, descriptor, synthetic);
        AgentRuntime.eventSink.writeMember(member);

        MethodState method;

        // Fields get a remaining count of 0 and are never marked excluded; they are also indexed
        // by name in memberRegistry.
        if (kind.isField()) {
            runtimeStats.recordInstrumentedField();
            method = new MethodState(member, id, false, 0);
            AgentRuntime.memberRegistry.put(new MemberKey(Names.toJavaName(className), name), method);
        } else {
            runtimeStats.recordInstrumentedMethod();

            // Methods of agent classes are marked excluded, and methods of metadata classes get
            // Integer.MAX_VALUE instead of maxIpm as their remaining count.
            boolean excluded = Transformer.isAgentClass(member.className);
            boolean metadata = Transformer.isMetadataClass(className);
            int remaining = metadata ? Integer.MAX_VALUE : AgentConfig.maxIpm;

            method = new MethodState(member, id, excluded, remaining);
        }

        AgentRuntime.members[id] = method;
        return method;
    }

    public static void unregisterClass(ClassIdentity klass) {
        synchronized (classFilter) {
            // Internal names use '/', so "a/b/C" is stored as "a.b.C".
            classFilter.add(klass.internalName.replace('/', '.'));
        }
    }

    public static ThreadState currentThreadState() {
        assert AgentConfig.runtimeEnabled : "Expected runtime enabled";
        return AgentRuntime.threadStates.get();
    }

    /**
     * Holds the per-thread recording flag, invocation counter and event list; each instance adds
     * itself to the static registry, which shutdown and printStats read.
     */
    public static final class ThreadState {
        private static final ObjectList<ThreadState> registry = new ObjectList<>();
        public final long threadId;
        private boolean recording;
        private long invocations;
        private final ObjectList<Invocation> events;

        private ThreadState() {
            this.threadId = Thread.currentThread().getId();
            // New threads start recording whenever the runtime is enabled.
            this.recording = AgentConfig.runtimeEnabled;
            this.invocations = 0;
            this.events = new ObjectList<>(128);
            // The event list starts with one null entry, so real events begin at index 1.
            this.events.add(null);

            synchronized (ThreadState.registry) {
                ThreadState.registry.add(this);
            }
        }

        public final long getInvocations() {
            return this.invocations;
        }

        /**
         * Returns the previous flag and clears it in one call.
         */
        public final boolean takeRecordingFlag() {
            boolean recording = this.recording;
            this.recording = false;
            return recording;
        }

        public final void setRecording(boolean recording) {
            this.recording = recording;
        }

        public final boolean isRecording() {
            return this.recording;
        }

        /**
         * Copies the registry under its lock, so callers can sort or iterate without holding it.
         */
        public static ThreadState[] getAll() {
            ThreadState[] threads;

            synchronized (ThreadState.registry) {
                threads = ThreadState.registry.toArray(new ThreadState[ThreadState.registry.size()]);
            }

            return threads;
        }

        /**
         * Counts follow registration order, so two snapshots compare slot by slot as long as no
         * thread registers in between.
         */
        public static long[] getInvocationCounts() {
            synchronized (ThreadState.registry) {
                long[] counts = new long[ThreadState.registry.size()];

                for (int i = 0; i < counts.length; ++i)
                    counts[i] = ThreadState.registry.get(i).invocations;

                return counts;
            }
        }

        ThreadState(byte unused) {
            this();
        }
    }
}
