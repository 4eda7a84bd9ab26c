package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.cover.ris.runtime.MethodId;
import com.zalviren.cover.ris.runtime.MethodKind;
import com.zalviren.cover.ris.runtime.recording.HitsWriter;
import com.zalviren.cover.ris.runtime.recording.MembersWriter;
import com.zalviren.cover.ris.runtime.recording.Recording;
import com.zalviren.cover.ris.runtime.recording.TraceManager;
import com.zalviren.cover.ris.runtime.recording.TraceWriter;
import com.zalviren.cover.ris.runtime.util.MemberKey;
import com.zalviren.cover.ris.runtime.util.ObjectSet;
import com.zalviren.shaded.cover.ris.runtime.classmodel.ClassKey;
import com.zalviren.shaded.cover.ris.runtime.modules.JdkModules;
import com.zalviren.shaded.cover.ris.runtime.shadow.IdentityShadow;
import com.zalviren.shaded.cover.ris.runtime.shadow.Invocation;
import com.zalviren.shaded.cover.ris.runtime.shadow.LengthShadow;
import com.zalviren.shaded.cover.ris.runtime.shadow.Shadow;
import com.zalviren.shaded.cover.ris.runtime.shadow.Shadowed;
import com.zalviren.shaded.cover.ris.runtime.trace.TapeWriter;
import com.zalviren.shaded.cover.ris.runtime.util.ArrayStack;
import com.zalviren.shaded.cover.ris.runtime.util.CustomHashMap;
import com.zalviren.shaded.cover.ris.runtime.util.Log;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;
import com.zalviren.shaded.cover.ris.runtime.util.ShadowMap;
import com.zalviren.shaded.cover.ris.transform.ShadowKind;
import com.zalviren.shaded.cover.ris.transform.ShadowTransformer;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;

/**
 * Agent runtime
 * <p>
 * This class holds the methods the agent injects calls into.
 */
public final class Runtime {

    /**
     * Lock object shared with the trace writer.
     */
    public static Object lock;
    /**
     * The state for each thread.
     */
    private static ThreadLocal<ThreadState> threadStates;
    /**
     * Where to write the traces in binary frame files.
     */
    private static InvocationRecorder recorder;
    /**
     * Where to write the instrumented members.
     */
    private static MembersWriter membersWriter;
    /**
     * Where to write the number of hits of each target method.
     */
    private static HitsWriter hitCounts;
    /**
     * The head of the binary trace files.
     */
    private static TraceWriter header;
    /**
     * Whether the shutdown hook has been installed.
     */
    private static boolean shutdownHookAdded = false;

    /**
     * Shadow objects associated with arbitrary instances.
     */
    private static ShadowMap shadows;

    /**
     * Classes excluded from recording.
     */
    private static ObjectSet<String> excludedClasses;

    /**
     * The method tracker.
     */
    public static RuntimeStats stats;
    /**
     * Array of all methods and fields inserted in the traces.
     * <p>
     * It is doubled in size when full.
     */
    public static MemberState[] members;
    /**
     * The number of members saved in {@link #members}.
     */
    public static int memberCount;
    /**
     * All the fields we will insert in the traces.
     */
    private static CustomHashMap<MemberKey, MemberState> fieldMembers;

    /**
     * For each {@link Thread}, a unique {@link ThreadState} is created on demand and associated via
     * {@code threadStates}.
     */
    public static final class ThreadState {
        /**
         * Collection of existing thread states.
         */
        private static final ArrayStack<ThreadState> states =
            new ArrayStack<>();

        /**
         * The unique identifier of a thread is simply its ID.
         */
        public final long threadId = Thread.currentThread().getId();
        /**
         * Whether method tracing is enabled.
         */
        private boolean enabled = AgentConfig.runtimeEnabled;
        /**
         * The current thread clock.
         * <p>
         * We simply use a counter incremented at each method call.
         */
        private long clock = 0;

        /**
         * Stack of invocations currently under execution for the linked thread.
         */
        private final ArrayStack<Invocation> invocations =
            new ArrayStack<>(128);

        /**
         * Create and link a new thread state.
         */
        private ThreadState() {
            // Prepare the stack of invocations
            this.invocations.push(null);

            // Add ourselves as a state, atomically wrt all()
            synchronized (ThreadState.states) {
                // Registering under the states lock makes all() and clocks() see either the whole
                // state or none of it.
                ThreadState.states.push(this);
            }
        }

        /**
         * Update and get the clock of the thread.
         *
         * @return the clock of the thread.
         */
        public final long nextClock() {
            // This is a post-increment, so the first call returns 0, and each invocation or field
            // write in the thread gets the next value.
            return this.clock++;
        }

        public final long invocations() {
            // Reads the clock without advancing it.
            return this.clock;
        }

        /**
         * Atomically take and disable method tracing in this thread.
         *
         * @return whether tracing was enabled before the (now) atomic operation.
         */
        public final boolean suspend() {
            boolean oldEnabled;

            oldEnabled = this.enabled;
            this.enabled = false;

            return oldEnabled;
        }

        /**
         * Change whether the state is enabled or not.
         *
         * @param enabled the new state.
         */
        public final void restore(final boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * @return whether call tracing for this thread is enabled.
         */
        public final boolean isRecording() {
            return this.enabled;
        }

        /**
         * Take a snapshot of the current thread states.
         * <p>
         * Synchronized with the constructor of {@link ThreadState} to be sure to get all pushed states.
         *
         * @return an array of thread states.
         */
        public static ThreadState[] all() {
            synchronized (ThreadState.states) {
                return ThreadState.states.toArray(new ThreadState[ThreadState.states.size()]);
            }
        }

        /**
         * Take a snapshot of all thread states clocks.
         *
         * @return an array of clocks.
         */
        public static long[] clocks() {
            long[] clocks;

            synchronized (ThreadState.states) {
                clocks = new long[ThreadState.states.size()];
                for (int t = 0; t < clocks.length; t++) {
                    // Index t follows registration order, so two snapshots can be compared element
                    // by element in waitForQuiescence.
                    clocks[t] = ThreadState.states.get(t).clock;
                }
            }

            return clocks;
        }
    }

    static {
        try {
            // Don't do anything if agent is disabled.
            if (AgentConfig.runtimeEnabled) {
                // When the agent is disabled, none of these fields are set, and every hook that
                // reads threadStates must never be reached.
                Runtime.lock = new Object();
                Runtime.stats = new RuntimeStats();
                Runtime.threadStates = ThreadLocal.withInitial(() -> new ThreadState());

                // Initialize the writer of the traces
                assert AgentConfig.recDir != null
                    : "Expected non-null trace repository directory";
                // noinspection ConstantConditions
                final Recording traces = new TraceManager(
                    Paths.get(AgentConfig.recDir)).createTrace();
                // The lock object is created first because the trace writer is handed the same
                // lock.
                Runtime.recorder = new InvocationRecorder(new TapeWriter(traces.getTapePath(), AgentConfig.saveTrace), Runtime.lock, Runtime.stats);
                Runtime.membersWriter = traces.openMembersWriter();
                Runtime.hitCounts = new HitsWriter(traces.getHitsPath());
                Runtime.header = new TraceWriter(traces.getControlPath());

                Runtime.shadows = new ShadowMap();
                Runtime.excludedClasses = new ObjectSet<>();

                // Initialize the document
                Runtime.members = new MemberState[4096];
                Runtime.fieldMembers = new CustomHashMap<>();
                Runtime.memberCount = 0;

                // Install the termination callback
                if (!Runtime.shutdownHookAdded) {
                    java.lang.Runtime.getRuntime().addShutdownHook(new Thread() {
                        @Override
                        public final void run() {
                            setName("CoverAgentShutdownThread");
                            Runtime.shutdown();
                        }
                    });
                    // Static initialization runs once per class loader, so the hook is installed
                    // at most once.
                    Runtime.shutdownHookAdded = true;
                }

                // Debug informations
                final String vmName = System.getProperty("java.vm.name");
                final String vmVendor = System.getProperty("java.vm.vendor");
                final String vmVersion = System.getProperty("java.vm.version");
                final String hostName = InetAddress.getLocalHost().getHostName();

                Log.log(
                    "runtime: host '%s', jvm '%s (%s)', version '%s'",
                    hostName, vmName, vmVendor, vmVersion);

                Log.log(
                    "runtime: recording the first %d invocations of every method matching pattern '%s.*'",
                    AgentConfig.maxIpm, AgentConfig.target);

                // Prepare the header
                Runtime.header.setStartTime(System.currentTimeMillis());
                Runtime.header.setTargetClass(RuntimeUtil.toClassName(AgentConfig.target));
                Runtime.header.setHost(hostName);
                Runtime.header.setVmInfo(vmName, vmVendor, vmVersion);
                Runtime.header.recordWorkingDirectory();

                Log.log("runtime: recording to '%s'", traces.getDirectory());

                // Log filters
                Runtime.logFilters("include", AgentConfig.includes);
                Runtime.logFilters("exclude", AgentConfig.excludes);
            }
        } catch (final Throwable e) {
            // Any failure, including an unresolvable local host name, aborts class initialization.
            // Later uses of Runtime then fail with ExceptionInInitializerError.
            throw new RuntimeException("Unable to initialize the agent runtime", e);
        }
    }

    private static void logFilters(final String name, final ArrayStack<String> filters) {
        final int n = filters.size();

        Log.log(
            "runtime: using %d user %s filters%s", n, name, n > 0 ? ":" : "");
        for (final String filter : filters) {
            Log.log("runtime:  '%s'", filter);
        }
    }

    /**
     * The termination routine.
     */
    public static void shutdown() {
        try {
            if (AgentConfig.runtimeEnabled) {
                try {
                    // Give a little chance to the application threads to finish their logs properly, i.e allow their
                    // clock to maximally progress.

                    Log.log("runtime: terminate: waiting at most 10s for other threads to stop...");

                    // Each wait stops as soon as two snapshots of thread clocks in a row are
                    // equal. The second, coarser wait runs only if the first timed out, so the
                    // total bound is 200 ms × 25 + 500 ms × 10 = 10 s. A return of true means the
                    // wait timed out.
                    if (Runtime.waitForQuiescence(200, 25) && Runtime.waitForQuiescence(500, 10))
                        Log.warn("runtime: terminate: done, maximum wait time exceeded, moving on...");
                    else
                        Log.log("runtime: terminate: done, other threads are idle");
                } catch (final InterruptedException e) {
                    Log.warn("runtime: terminate: done, wait interrupted, moving on...");
                    Log.warnThrowable(e);
                }


                // Stop logging.
                // noinspection ConstantConditions
                currentState().suspend();

                // Install the count of each target.
                Log.log("runtime: terminate: saving target hit counts...");
                int ntargets = 0, nhits = 0;
                for (int i = 0; i < Runtime.memberCount; i++) {
                    final MemberState member;
                    final int hits;

                    member = Runtime.members[i];

                    if (member.target && !member.underTest) {
                        assert member.info.kind != MethodKind.FIELD : "Expected non-field member";

                        // hits is the configured limit minus member.count. For example, a limit of 5
                        // with count at 2 gives 3 hits. The assertions below expect 0 ≤ count and
                        // hits ≤ the limit.
                        hits = AgentConfig.maxIpm - member.count;

                        assert member.count >= 0 : String.format(
                            "Expected count >= 0 but got %d", member.count);
                        assert hits <= AgentConfig.maxIpm : String.format(
                            "Expected count <= %d but got %d", AgentConfig.maxIpm, hits);

                        Runtime.hitCounts.writeHit(member.info, hits);

                        ntargets += 1;
                        nhits += hits;
                    }
                }

                // Prevents a division by zero. With no targets, nhits is 0, so the average is
                // 0.00.
                if (ntargets == 0) ntargets = 1;
                // Integer division before the float division truncates to two decimals. For
                // example, 7 hits over 3 targets gives 700 / 3 = 233, which is 2.33.
                final float average = nhits * 100 / ntargets / 100f;
                Log.log(
                    "runtime: terminate: done, %d fields and methods, %d target methods, average %.2f hits/target",
                    Runtime.memberCount, ntargets, average);

                // Stop interception.
                ShadowTransformer.getInstance().close();

                // Cleanup the header.
                Runtime.header.setEndTime(System.currentTimeMillis());

                // This is the end!!
                Runtime.stats.recordEndTime();
                // The end time is written and the tracker is finished before any stream is closed.
                // Closing the streams first would lose these final writes.
                Runtime.stats.printStats();

                // Time to free the streams.
                Log.log("runtime: terminate: closing trace files...");
                Runtime.header.close();
                Runtime.recorder.close();
                Runtime.membersWriter.close();
                Runtime.hitCounts.close();
            }
        } catch (final Throwable e) {
            // Every failure is caught and logged, so the shutdown hook never throws and the final
            // message below is always logged.
            Log.log("runtime: terminate: error:");
            Log.log("runtime: terminate: == begin stack trace ==");
            Log.logThrowable(e);
            Log.log("runtime: terminate: == end stack trace ==");
        }

        Log.log("runtime: terminate: done, bye!");
    }

    /**
     * Wait for all threads to stop logging.
     *
     * @param step  the logging stop-check interval.
     * @param tries the number of steps before giving up.
     * @return {@code true} in case of timeout, {@code false} otherwise.
     * @throws InterruptedException if {@link Thread#sleep(long)} is interrupted.
     */
    private static boolean waitForQuiescence(final int step, final int tries)
        throws InterruptedException {
        long[] old = null;
        long[] n = ThreadState.clocks();

        for (int t = 0; t < tries; t++) {
            // On the first pass old is null and n is not, so the check fails and the loop always
            // sleeps at least once. A snapshot with a different length, because a new thread
            // registered, also counts as progress.
            if (Arrays.equals(old, n))
                return false;

            Thread.sleep(step);

            old = n;
            n = ThreadState.clocks();
        }

        return true;
    }

    /**
     * Insert a member in the tables and set the appropriate index to auto-increment the method counter.
     *
     * @param className        the class name.
     * @param memberName       the member name.
     * @param memberDescr      the member description.
     * @param isStatic         whether the member is static.
     * @return the method corresponding to {@code memberName}, {@code memberDescr} inside {@code className}.
     */
    public static MemberState registerMember(final String className, final String memberName,
                                                final String memberDescr, final boolean isStatic) {
        int i;
        assert AgentConfig.runtimeEnabled : "The runtime must be enabled";
        // Recording must be off in the calling thread, so that work done while registering a
        // member is not itself traced.
        assert !Runtime.currentState().isRecording() : "Method recording must be disabled";

        // Grow the member array if necessary
        if (Runtime.memberCount >= Runtime.members.length) {
            final MemberState[] grown;

            grown = new MemberState[Runtime.members.length << 1];
            System.arraycopy(Runtime.members, 0, grown, 0, Runtime.members.length);
            Runtime.members = grown;
        }

        // Growth happens before the index is taken, so members[i] is always in bounds. Starting
        // from 4096, the array doubles to 8192, then 16384, and so on. Nothing here is locked, so
        // concurrent calls must be serialized by the caller.
        i = Runtime.memberCount++;
        final MemberState member;
        final MethodKind memberType = MethodKind.of(memberName, memberDescr);

        final MethodId memberDescription =
            new MethodId(i, memberType, className, memberName, memberDescr, isStatic);

        // Write told information down disk
        Runtime.membersWriter.writeMember(memberDescription);

        // Fields are never instrumented and start with a count of 0. Methods start with the
        // configured limit, or Integer.MAX_VALUE for classes that
        // ShadowTransformer.isMetadataClass accepts.
        if (memberType.isField()) {
            Runtime.stats.recordInstrumentedField(); // Note the field
            member = new MemberState(memberDescription, i, false, 0);
            // This key must match the one onJavaLangReflectFieldSet builds from Class.getName()
            // and Field.getName(). If it does not, reflective writes are never found.
            Runtime.fieldMembers.put(
                new MemberKey(RuntimeUtil.toClassName(className), memberName), member);
        } else {
            Runtime.stats.recordInstrumentedMethod(); // Note the method
            final boolean instrument = ShadowTransformer.isInstrumentable(memberDescription.className);
            final int count = ShadowTransformer.isMetadataClass(className) ? Integer.MAX_VALUE : AgentConfig.maxIpm;
            member = new MemberState(memberDescription, i, instrument, count);
        }

        // The description is written to disk before the member becomes visible in the array.
        Runtime.members[i] = member;
        return member;
    }

    public static void setRetransformedShadow(Object obj, Shadow shadow) {
        shadows.put(obj, shadow);
    }

    public static Shadow getRetransformedUsageShadow(Object obj) {
        return shadows.shadowFor(obj);
    }

    public static Shadow getRetransformedStorageShadow(Object obj) {
        return shadows.shadowFor(obj);
    }

    public static void dropRetransformedShadow(Object obj) {
        // Storing DUMMY instead of removing the entry makes onEnterInstanceMethod skip every later
        // call on this object.
        shadows.put(obj, Shadow.DUMMY);
    }

    public static Object getUsageShadowAtRuntime(Object obj) {
        if (obj == null) return null;
        else if (obj instanceof Shadowed) {
            return ((Shadowed) obj).$__getUseShadow();
        } else {
            final Class cls = obj.getClass();
            if (cls.isArray()) {
                final int length = Array.getLength(obj);
                // Primitive arrays of up to 16 elements are returned unchanged. Longer ones are
                // replaced by a shadow that keeps only the length.
                if (cls.getComponentType().isPrimitive()) {
                    // Shallow copy or unchanged.
                    return length > 16 ? new LengthShadow(length) : obj;
                } else {
                    Object shadowObj = Array.newInstance(Object.class, length);
                    // The shadow array has the full length, but only the first 128 elements are
                    // converted. The rest stay null. Elements are converted recursively, so nested
                    // arrays are shadowed too.
                    int i, maxLength = length > 128 ? 128 : length;
                    for (i = 0; i < maxLength; i++)
                        Array.set(shadowObj, i, getUsageShadowAtRuntime(Array.get(obj, i)));
                    return shadowObj;
                }
            } else {
                final String name = cls.getName();
                // The order of these checks matters. Classes passed by isBoxedClass are returned
                // unchanged. Excluded classes are wrapped. Classes matching isShadowPackage yield
                // null. Only the remaining classes go to the shadow table.
                if (ShadowTransformer.isBoxedClass(name)) return obj;
                // Every access to excludedClasses locks the set itself. Adding and looking up must
                // both keep doing so.
                synchronized (Runtime.excludedClasses) {
                    if (Runtime.excludedClasses.contains(name)) return new IdentityShadow(obj);
                }
                if (ShadowTransformer.isShadowPackage(name)) return null;
                return shadows.shadowFor(obj);
            }
        }
    }

    public static Shadow getStorageShadowAtRuntime(Object obj) {
        if (obj == null) return null;
        else if (obj instanceof Shadowed) return ((Shadowed) obj).$__getStorageShadow();
        else if (obj.getClass().isArray()) return Shadow.DUMMY;
        else {
            synchronized (Runtime.excludedClasses) {
                if (Runtime.excludedClasses.contains(obj.getClass().getName())) return Shadow.DUMMY;
            }
            return shadows.shadowFor(obj);
        }
    }

    /**
     * Exclude the specified class.
     *
     * @param info the class to exclude.
     */
    public static void registerPristine(final ClassKey info) {
        synchronized (Runtime.excludedClasses) {
            // Names are stored with dots so they match Class.getName() in the lookups above.
            Runtime.excludedClasses.add(info.internalName.replace('/', '.'));
        }
    }

    /**
     * Retrieve the {@link ThreadState current thread state}, assuming the runtime is enabled.
     * <p>
     * If the runtime is disabled, this method must not be called.
     *
     * @return the {@link ThreadState current thread state}.
     */
    public static ThreadState currentState() {
        assert AgentConfig.runtimeEnabled : "Expected runtime enabled";
        return Runtime.threadStates.get();
    }

    /**
     * Called when the a method is about to be invoked.
     *
     * @param member the {@link MemberState} representing the invoked method or field.
     * @param object the object on which the method will be called or the field will be modified.
     * @return the pushed {@link Invocation}.
     */
    public static Invocation onEnterInit(final MemberState member, final Shadow object, final Object... arguments) {
        final ThreadState current;
        final Invocation invocation;

        // Method recording is enabled in this thread?
        current = Runtime.threadStates.get();
        if (current.enabled) {
            // Unlike the method hooks, this neither checks member.exhausted nor rejects DUMMY.
            Objects.requireNonNull(object);

            // Create the new invocation and register it to thread and object.
            invocation = new Invocation(
                member, current.nextClock(), current.invocations.peek(), object, arguments);
            current.invocations.push(invocation);
            object.add(invocation);
            if (AgentConfig.showStats) ++member.callCount;

            // Tracing is switched off while the text fields are gathered, so calls made while
            // formatting values are not recorded. The old value is restored rather than set to
            // true, so an outer disabled section stays disabled.
            if (Log.traceEnabled) {
                // noinspection ConstantConditions
                final boolean oldEnabled = current.suspend();

                // Gather the text trace fields.
                final long threadId = Thread.currentThread().getId();
                final Object[] traceFields = {
                    threadId, invocation.getClock(), RuntimeUtil.formatValue(invocation.this_), invocation.index(),
                    current.invocations.size() - 2, RuntimeUtil.formatValue(invocation.this_),
                    member.info.className, RuntimeUtil.formatValue(invocation.getArguments())};

                current.restore(oldEnabled);
            }

            return invocation;
        }

        return null;
    }

    /**
     * Called when the a method is about to be invoked.
     *
     * @param member the {@link MemberState} representing the invoked method or field.
     * @param object the object on which the method will be called or the field will be modified.
     * @return the pushed {@link Invocation}.
     */
    public static Invocation onEnterInstanceMethod(
        final MemberState member, final Shadow object, final Object... arguments) {
        final ThreadState current;
        final Invocation invocation;

        // Method recording is enabled in this thread and for this member?
        current = Runtime.threadStates.get();
        if (!current.enabled || member.exhausted) return null;
        // Arrays, excluded classes and dropped objects carry DUMMY or no shadow, so their calls
        // are never recorded.
        if (object == null || object == Shadow.DUMMY) return null;

        // Create the new invocation and register it to thread and object.
        invocation = new Invocation(
            member, current.nextClock(), current.invocations.peek(), object, arguments);
        current.invocations.push(invocation);
        object.add(invocation);
        if (AgentConfig.showStats) ++member.callCount;

        Runtime.logEntry(current, invocation);
        return invocation;
    }

    /**
     * Called when the a method is about to be invoked.
     *
     * @param member the {@link MemberState} representing the invoked method or field.
     * @return the pushed {@link Invocation}.
     */
    public static Invocation onEnterStaticMethod(
        final MemberState member, final Object... arguments) {
        final ThreadState current;
        final Invocation invocation;

        // Method recording is enabled in this thread and for this member?
        current = Runtime.threadStates.get();
        if (!current.enabled || member.exhausted) return null;

        // Create the new invocation and register it to thread.
        invocation = new Invocation(member, current.nextClock(), current.invocations.peek(), null, arguments);
        // invocations.peek() is read before the push, so it comes from the enclosing frame.
        current.invocations.push(invocation);
        if (AgentConfig.showStats) ++member.callCount;

        Runtime.logEntry(current, invocation);
        return invocation;
    }

    /**
     * Gathers the text trace fields of an entry with tracing disabled.
     *
     * @param current    the {@link ThreadState} to disable tracing in.
     * @param invocation the {@link Invocation} entered.
     */
    private static void logEntry(final ThreadState current, final Invocation invocation) {
        boolean oldEnabled;
        long threadId;

        if (!Log.traceEnabled) return;

        oldEnabled = current.suspend();

        // Gather the text trace fields.
        threadId = Thread.currentThread().getId();
        // When member.info.isStatic is set, the receiver fields are left out of the entry.
        if (invocation.member.info.isStatic) {
            final Object[] traceFields = {threadId, invocation.getClock(),
                current.invocations.size() - 2, invocation.member.info.className, invocation.member.info.methodName,
                RuntimeUtil.formatValue(invocation.getArguments())};
        } else {
            final Object[] traceFields = {
                threadId, invocation.getClock(), RuntimeUtil.formatValue(invocation.this_), invocation.index(),
                current.invocations.size() - 2, RuntimeUtil.formatValue(invocation.this_),
                invocation.member.info.methodName, RuntimeUtil.formatValue(invocation.getArguments())};
        }
        current.restore(oldEnabled);
    }

    /**
     * Called when the a method is about to return.
     *
     * @param returnValue the returned value or {@code null} for {@code void} methods.
     */
    public static void onReturn(final Shadow returnValue, final Invocation entered) {
        final ThreadState current;

        // A null entered means the matching enter hook did not record, so return hooks do nothing.
        if (entered == null) return;

        // Logging happens before the pop, so the depth computed there still counts the returning
        // invocation.
        Runtime.logReturnValue(entered, returnValue);

        entered.setReturn(returnValue);

        current = Runtime.threadStates.get();
        // The pop assumes the top of this thread's stack is entered. Enter and exit hooks must
        // stay paired per thread.
        current.invocations.pop();

        // Connect any shadow.
        if (returnValue != null) returnValue.addReturn(entered);

        // Serialize to binary now that we're done.
        // Check before taking the IO lock to stay fast.
        if (InvocationRecorder.trySelect(entered)) {
            // The binary write happens with tracing off, so anything it calls is not recorded.
            final boolean oldEnabled = current.suspend();
            Runtime.recorder.finish(entered);
            current.restore(oldEnabled);
        }
    }

    /**
     * Called when the a non-Shadow method is about to return.
     *
     * @param returnValue the returned value or {@code null} for {@code void} methods.
     */
    public static void onReturnNonShadow(final Object returnValue, final Invocation entered) {
        final ThreadState current;

        if (entered == null) return;

        Runtime.logReturnValue(entered, returnValue);

        entered.setReturn(returnValue);

        current = Runtime.threadStates.get();
        current.invocations.pop();

        // Serialize to binary now that we're done.
        // Check before taking the IO lock to stay fast.
        if (InvocationRecorder.trySelect(entered)) {
            final boolean oldEnabled = current.suspend();
            Runtime.recorder.finish(entered);
            current.restore(oldEnabled);
        }
    }

    /**
     * Called when the a method is about to return.
     *
     * @param returnValue the Array return value.
     */
    public static void onReturnArray(final Object[] returnValue, final Invocation entered) {
        final ThreadState current;

        if (entered == null) return;

        Runtime.logReturnValue(entered, returnValue);

        entered.setReturn(returnValue);

        // Only elements that are Shadow instances are linked to the invocation.
        current = Runtime.threadStates.get();
        current.invocations.pop();

        // Connect any return shadow.
        if (returnValue != null)
            for (Object obj : returnValue)
                if (obj instanceof Shadow)
                    ((Shadow) obj).addReturn(entered);

        // Serialize to binary now that we're done.
        // Check before taking the IO lock to stay fast.
        if (InvocationRecorder.trySelect(entered)) {
            final boolean oldEnabled = current.suspend();
            Runtime.recorder.finish(entered);
            current.restore(oldEnabled);
        }
    }

    /**
     * Called when the a method is about to return.
     *
     * @param returnValue the returned value or {@code null} for {@code void} methods.
     */
    public static void onReturnDynamic(final Object returnValue, final Invocation entered) {
        final ThreadState current;

        if (entered == null) return;

        Runtime.logReturnValue(entered, returnValue);

        entered.setReturn(returnValue);

        current = Runtime.threadStates.get();
        current.invocations.pop();

        // Connect any shadow.
        if (returnValue instanceof Shadow)
            ((Shadow) returnValue).addReturn(entered);

        // Serialize to binary now that we're done.
        // Check before taking the IO lock to stay fast.
        if (InvocationRecorder.trySelect(entered)) {
            final boolean oldEnabled = current.suspend();
            Runtime.recorder.finish(entered);
            current.restore(oldEnabled);
        }
    }

    private static void logReturnValue(
        final Invocation entered, final Object returnValue) {
        boolean oldEnabled;

        if (!Log.traceEnabled) return;

        // noinspection ConstantConditions
        final ThreadState current = Runtime.threadStates.get();

        // Gather the text trace fields.
        oldEnabled = current.suspend();
        final long threadId = Thread.currentThread().getId();
        if (entered.member.info.isStatic) {
            final Object[] traceFields = {threadId, entered.getClock(), current.invocations.size() - 2,
                RuntimeUtil.formatValue(returnValue)};
        } else {
            final Object[] traceFields = {threadId, entered.getClock(), RuntimeUtil.formatValue(entered.this_), entered.index(),
                current.invocations.size() - 2, RuntimeUtil.formatValue(returnValue)};
        }
        current.restore(oldEnabled);
    }

    /**
     * Called when the a {@code void} method is about to return.
     */
    public static void onReturnVoid(final Invocation entered) {
        final ThreadState current;

        if (entered == null) return;

        if (Log.traceEnabled) {
            // noinspection ConstantConditions
            final ThreadState tc;
            final boolean oldEnabled;

            // Gather the text trace fields.
            tc = Runtime.threadStates.get();
            oldEnabled = tc.suspend();
            final long threadId = Thread.currentThread().getId();
            if (entered.member.info.isStatic) {
                final Object[] traceFields = {threadId, entered.getClock(), tc.invocations.size() - 2};
            } else {
                final Object[] traceFields = {threadId, entered.getClock(), RuntimeUtil.formatValue(entered.this_), entered.index(),
                    tc.invocations.size() - 2};
            }
            tc.restore(oldEnabled);
        }

        entered.setReturnVoid();

        current = Runtime.threadStates.get();
        current.invocations.pop();

        // Serialize to binary now that we're done.
        // Check before taking the IO lock to stay fast.
        if (InvocationRecorder.trySelect(entered)) {
            final boolean oldEnabled = current.suspend();
            Runtime.recorder.finish(entered);
            current.restore(oldEnabled);
        }
    }

    /**
     * Called when the a method is about to end with an exception.
     *
     * @param exception an object that is shown to represent the exception if any.
     * @param entered   the invocation that ended with an exception.
     */
    public static void onThrow(final Shadow exception, final Invocation entered) {
        final ThreadState current;

        if (entered == null) return;

        if (Log.traceEnabled) {
            final ThreadState tc; // noinspection ConstantConditions
            final boolean oldEnabled;

            // Gather the text trace fields.
            tc = Runtime.threadStates.get();
            oldEnabled = tc.suspend();
            final long threadId = Thread.currentThread().getId();
            if (entered.member.info.isStatic) {
                final Object[] traceFields = {threadId, entered.getClock(), tc.invocations.size() - 2,
                    RuntimeUtil.formatValue(exception)};
            } else {
                final Object[] traceFields = {threadId, entered.getClock(), RuntimeUtil.formatValue(entered.this_), entered.index(),
                    tc.invocations.size() - 2, RuntimeUtil.formatValue(exception)};
            }
            tc.restore(oldEnabled);
        }

        entered.setException(exception);

        current = Runtime.threadStates.get();
        current.invocations.pop();

        // Serialize to binary now that we're done.
        // Check before taking the IO lock to stay fast.
        if (InvocationRecorder.trySelect(entered)) {
            final boolean oldEnabled = current.suspend();
            Runtime.recorder.finish(entered);
            current.restore(oldEnabled);
        }
    }

    public static byte[] onLambdaDefine(Class<?> cls, byte[] bytes) {
        byte[] transformed;
        final ClassLoader loader = cls.getClassLoader();

        // A null result from transform means the bytes were left unchanged, so the original bytes
        // are returned.
        if ((transformed = ShadowTransformer.getInstance().transform(
            loader, "dummy", null, null, bytes)) == null)
            return bytes;

        return transformed;
    }

    public static Class<?>[] onJavaLangClassGetInterfaces0(
        final Class<?>[] interfaces) {
        // Only the last occurrence of Shadowed is removed, scanning from the end. An array without
        // it, or an empty array, is returned as given.
        for (int i = interfaces.length - 1; i >= 0; --i)
            if (interfaces[i] == Shadowed.class) {
                final Class<?>[] filtered;

                filtered = new Class<?>[interfaces.length - 1];

                System.arraycopy(interfaces, 0, filtered, 0, i);
                // Copies the tail after i down by one slot. For example, with length 4 and i 1,
                // elements 2 and 3 move to 1 and 2.
                System.arraycopy(interfaces, i + 1, filtered, i, interfaces.length - i - 1);

                return filtered;
            }

        return interfaces;
    }

    public static Field[] onJavaLangClassGetDeclaredFields(
        final Field[] declaredFields) {
        // Hides the injected shadow field from reflection, in the same way as the interface filter
        // above.
        for (int i = declaredFields.length - 1; i >= 0; --i)
            if (declaredFields[i].getName().equals("$__coverShadow")) {
                final Field[] filtered;

                filtered = new Field[declaredFields.length - 1];

                System.arraycopy(declaredFields, 0, filtered, 0, i);
                System.arraycopy(declaredFields, i + 1, filtered, i, declaredFields.length - i - 1);

                return filtered;
            }

        return declaredFields;
    }

    public static void onJavaLangReflectFieldSet(final Field obj, final Shadow shadow, final Object value) {
        if (shadow == null) {
            return;
        } else {
            final MemberKey key;
            final MemberState member;
            key = new MemberKey(
                obj.getDeclaringClass().getName(), obj.getName());
            // noinspection SynchronizeOnNonFinalField
            synchronized (ShadowTransformer.getInstance()) {
                // The field table is read under the lock of the object that
                // ShadowTransformer.getInstance() returns.
                member = Runtime.fieldMembers.get(key);
            }

            // Fields never registered through registerMember(...) are ignored.
            if (member == null) return;
            Runtime.onFieldPut(member, shadow, value);
        }
    }

    public static SecurityManager onJavaLangSystemGetSecurityManager(
        final SecurityManager securityManager) {
        if (securityManager == null)
            return null;
        else {
            // Only expose the security manager while recording is enabled in this thread.
            if (currentState().isRecording())
                return securityManager;
            else return null;
        }
    }

    public static Object onJdkInternalModuleModulesDefineModule(Object module) {
        JdkModules.addReads(module, JdkModules.bootUnnamedModule);

        return module;
    }

    /**
     * Called when a field is about to be modified.
     *
     * @param member the {@link MemberState} representing the modified field.
     * @param object the object whose field will be modified.
     * @param value  the value stored in the field.
     */
    public static void onFieldPut(
        final MemberState member, final Shadow object, final Object value) {
        final ThreadState current;
        final Invocation invocation;

        current = Runtime.threadStates.get();
        if (!current.enabled) return;

        Objects.requireNonNull(object);

        // Create the new invocation and register it to object.
        invocation = new Invocation(
            member, current.nextClock(), current.invocations.peek(), object, value);
        object.add(invocation);
        if (AgentConfig.showStats) ++member.callCount;


        if (Log.traceEnabled) {
            // noinspection ConstantConditions
            final boolean oldEnabled = current.suspend();

            // Gather the text trace fields.
            final long threadId = Thread.currentThread().getId();
            final Object[] traceFields = {
                threadId, invocation.getClock(), RuntimeUtil.formatValue(invocation.this_), invocation.index(),
                current.invocations.size() - 2, member.info.isStatic ? 'P' : 'p',
                member.info.isStatic ? member.info.className : RuntimeUtil.formatValue(new Object[]{invocation.this_}),
                member.info.methodName, RuntimeUtil.formatValue(new Object[]{invocation.getArguments()[0]})};

            current.restore(oldEnabled);
        }
    }

    public static void onSpringAbstractApplicationContextFinishRefresh(Object springApplicationContext) {
        try {
            // Any failure is logged and swallowed so the application's refresh continues.
            SpringContextRecorder.recordContext(springApplicationContext);
        } catch (Throwable e) {
            Log.warn("Unable to record the context of the Spring application. Ignoring and continuing:");
            Log.warnThrowable(e);
        }
    }

    public static void onSystemProperties() {
        try { SystemMetadata.loadSystemProperties(); } catch (Throwable e) {
            Log.warn("Unable to record the Properties of the System. Ignoring and continuing:");
            Log.warnThrowable(e);
        }
    }

    public static void onSystemEnvironmentVariables() {
        try { SystemMetadata.loadEnvironment(); } catch (Throwable e) {
            Log.warn("Unable to record the Environment Variables of the System. Ignoring and continuing:");
            Log.warnThrowable(e);
        }
    }

    public static void onNoInitObjectConstruction(final Object obj) {
        final ClassKey cls =
            ClassKey.fromClass(obj.getClass());
        final ShadowKind kind =
            ShadowTransformer.getInstance().shadowKindOf(cls);

        Runtime.onNoInitObjectConstruction(obj, kind);
    }


    public static void onNoInitObjectConstruction(final Object obj, final ShadowKind kind) {
        switch (kind) {
            case INHERITS:
                // Create the shadow in the shadow field.
                Runtime.createShadow(obj);
                break;
            case INHERITS_IMPLEMENTS_RETRANSFORMED:
                // Create the shadow in the shadow field and register it as retransformed shadow.
                Runtime.setRetransformedShadow(obj, Runtime.createShadow(obj));
                break;
            case SUPER_NOSHADOW:
                Runtime.setShadow(obj, new Shadow(obj));
                break;
            case SUPER_RETRANSFORMED:
            case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
                final Shadow shadow = new Shadow(obj);
                Runtime.setShadow(obj, shadow);
                Runtime.setRetransformedShadow(obj, shadow);
                break;
            case RETRANSFORMED_CLASS:
                // The returned shadow is discarded. Only the lookup itself matters here.
                Runtime.getRetransformedStorageShadow(obj);
                break;
            case PRISTINE:
            case RETRANSFORMED_INTERFACE:
            case NONE:
            case INTERFACE:
                break;
            default:
                // A new shadow kind must get a case here, or objects of that kind fail with an
                // AssertionError.
                throw new AssertionError("Unhandled shadow kind: " + kind);
        }

        // Runs for every kind, including those that install no shadow.
        Metadata.newObjectNoInit(obj, obj.getClass());
    }

    private static void setShadow(Object obj, Shadow shadow) {
        Field field = shadowField(obj);
        try {
            field.setAccessible(true);
            field.set(obj, shadow);
        } catch (Exception e) {
            throw new IllegalStateException("Error while dynamically setting shadow object", e);
        }
    }

    private static Shadow createShadow(Object obj) {
        Field field = shadowField(obj);
        try {
            field.setAccessible(true);
            Shadow shadow = new Shadow(obj);
            field.set(obj, shadow);
            return shadow;
        } catch (Exception e) {
            throw new IllegalStateException("Error while dynamically setting shadow object", e);
        }
    }

    private static Field shadowField(Object obj) {
        Field field = null;
        Class cls = obj.getClass();
        // Walks up the superclasses, so the nearest class declaring the field wins. If no class
        // declares it, the walk stops at null and the method throws.
        while (field == null && cls != null) {
            try {
                field = cls.getDeclaredField("$__coverShadow");
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            }
        }
        if (field == null)
            throw new IllegalStateException(
                new NoSuchFieldException("No shadow field in class as was expected: " + obj.getClass()));
        return field;
    }

    /**
     * Intentionally empty.
     */
    public static void ensureLoaded() {
        return;
    }
}
