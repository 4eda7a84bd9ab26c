package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.shaded.cover.ris.runtime.d.b;
import com.zalviren.shaded.cover.ris.runtime.d.c;
import com.zalviren.shaded.cover.ris.runtime.d.e;
import com.zalviren.shaded.cover.ris.runtime.e.k;
import com.zalviren.shaded.cover.ris.runtime.e.l;
import com.zalviren.shaded.cover.ris.runtime.e.n;
import com.zalviren.shaded.cover.ris.runtime.e.p;
import com.zalviren.shaded.cover.ris.runtime.shadow.Invocation;
import com.zalviren.shaded.cover.ris.runtime.shadow.Shadow;
import com.zalviren.shaded.cover.ris.runtime.shadow.Shadowed;
import com.zalviren.shaded.cover.ris.runtime.shadow.d;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Agent runtime
 * <p>
 * This class holds the methods the agent injects calls into.
 */
public final class Runtime {

    /**
     * Lock object shared with the trace writer.
     */
    public static Object a;
    /**
     * The state for each thread.
     */
    private static ThreadLocal<a_2> threadStates;
    /**
     * Where to write the traces in binary frame files.
     */
    private static c_2 traceWriter;
    /**
     * Where to write the instrumented members.
     */
    private static c fileWriter;
    /**
     * Where to write the number of hits of each target method.
     */
    private static b hitCounts;
    /**
     * The head of the binary trace files.
     */
    private static com.zalviren.shaded.cover.ris.runtime.d.a_2 header;
    /**
     * Whether the shutdown hook has been installed.
     */
    private static boolean shutdownHookAdded = false;

    /**
     * Shadow objects associated with arbitrary instances.
     */
    private static l shadows;

    /**
     * Classes excluded from recording.
     */
    private static com.zalviren.shaded.cover.ris.runtime.e.g<String> excludedClasses;

    /**
     * The method tracker.
     */
    public static h b_3;
    /**
     * Array of all methods and fields inserted in the traces.
     * <p>
     * It is doubled in size when full.
     */
    public static d_2[] members;
    /**
     * The number of members saved in {@link #members}.
     */
    public static int c_3;
    /**
     * All the fields we will insert in the traces.
     */
    private static com.zalviren.shaded.cover.ris.runtime.e.f<n, d_2> fieldMembers;

    /**
     * For each {@link Thread}, a unique {@link a_2} is created on demand and associated via
     * {@code threadStates}.
     */
    public static final class a_2 {
        /**
         * Collection of existing thread states.
         */
        private static final com.zalviren.shaded.cover.ris.runtime.e.c<a_2> states =
            new com.zalviren.shaded.cover.ris.runtime.e.c<>();

        /**
         * The unique identifier of a thread is simply its ID.
         */
        public final long a = Thread.currentThread().getId();
        /**
         * Whether method tracing is enabled.
         */
        private boolean enabled = com.zalviren.shaded.cover.ris.runtime.a_2.c;
        /**
         * The current thread clock.
         * <p>
         * We simply use a counter incremented at each method call.
         */
        private long clock = 0;

        /**
         * Stack of invocations currently under execution for the linked thread.
         */
        private final com.zalviren.shaded.cover.ris.runtime.e.c<Invocation> invocations =
            new com.zalviren.shaded.cover.ris.runtime.e.c<>(128);

        /**
         * Create and link a new thread state.
         */
        private a_2() {
            // Prepare the stack of invocations
            this.invocations.a((Invocation) null);

            // Add ourselves as a state, atomically wrt e()
            synchronized (a_2.states) {
                // Registering under the states lock makes e() and f() see either the whole state
                // or none of it.
                a_2.states.a(this);
            }
        }

        /**
         * Update and get the clock of the thread.
         *
         * @return the clock of the thread.
         */
        public final long a() {
            // This is a post-increment, so the first call returns 0, and each invocation or field
            // write in the thread gets the next value.
            return this.clock++;
        }

        public final long b() {
            // Reads the clock without advancing it.
            return this.clock;
        }

        /**
         * Atomically take and disable method tracing in this thread.
         *
         * @return whether tracing was enabled before the (now) atomic operation.
         */
        public final boolean c() {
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
        public final void a(final boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * @return whether call tracing for this thread is enabled.
         */
        public final boolean d() {
            return this.enabled;
        }

        /**
         * Take a snapshot of the current thread states.
         * <p>
         * Synchronized with the constructor of {@link a_2} to be sure to get all pushed states.
         *
         * @return an array of thread states.
         */
        public static a_2[] e() {
            synchronized (a_2.states) {
                return a_2.states.a(new a_2[a_2.states.a()]);
            }
        }

        /**
         * Take a snapshot of all thread states clocks.
         *
         * @return an array of clocks.
         */
        public static long[] f() {
            long[] clocks;

            synchronized (a_2.states) {
                clocks = new long[a_2.states.a()];
                for (int t = 0; t < clocks.length; t++) {
                    // Index t follows registration order, so two snapshots can be compared element
                    // by element in waitForQuiescence.
                    clocks[t] = a_2.states.a(t).clock;
                }
            }

            return clocks;
        }
    }

    static {
        try {
            // Don't do anything if agent is disabled.
            if (com.zalviren.shaded.cover.ris.runtime.a_2.c) {
                // When the agent is disabled, none of these fields are set, and every hook that
                // reads threadStates must never be reached.
                Runtime.a = new Object();
                Runtime.b_3 = new h();
                Runtime.threadStates = ThreadLocal.withInitial(() -> new a_2());

                // Initialize the writer of the traces
                assert com.zalviren.shaded.cover.ris.runtime.a_2.o_2 != null
                    : "Expected non-null trace repository directory";
                // noinspection ConstantConditions
                final e traces = new com.zalviren.shaded.cover.ris.runtime.d.f(
                    Paths.get(com.zalviren.shaded.cover.ris.runtime.a_2.o_2)).a();
                // The lock object is created first because the trace writer is handed the same
                // lock.
                Runtime.traceWriter = new c_2(traces.e(), Runtime.a, Runtime.b_3);
                Runtime.fileWriter = traces.d();
                Runtime.hitCounts = new b(traces.b());
                Runtime.header = new com.zalviren.shaded.cover.ris.runtime.d.a_2(traces.c());

                Runtime.shadows = new l();
                Runtime.excludedClasses = new com.zalviren.shaded.cover.ris.runtime.e.g<>();

                // Initialize the document
                Runtime.members = new d_2[4096];
                Runtime.fieldMembers = new com.zalviren.shaded.cover.ris.runtime.e.f<>();
                Runtime.c_3 = 0;

                // Install the termination callback
                if (!Runtime.shutdownHookAdded) {
                    java.lang.Runtime.getRuntime().addShutdownHook(new Thread() {
                        @Override
                        public final void run() {
                            setName("CoverAgentShutdownThread");
                            Runtime.a();
                        }
                    });
                    // Static initialization runs once per class loader, so the hook is installed
                    // at most once.
                    Runtime.shutdownHookAdded = true;
                }

                // Debug informations
                final String java_name = System.getProperty("java.vm.name");
                final String java_vendor = System.getProperty("java.vm.vendor");
                final String java_version = System.getProperty("java.vm.version");
                final String hostName = InetAddress.getLocalHost().getHostName();

                com.zalviren.shaded.cover.ris.runtime.e.a_2.b(
                    "runtime: host '%s', jvm '%s (%s)', version '%s'",
                    hostName, java_name, java_vendor, java_version);

                com.zalviren.shaded.cover.ris.runtime.e.a_2.b(
                    "runtime: recording the first %d invocations of every method matching pattern '%s.*'",
                    com.zalviren.shaded.cover.ris.runtime.a_2.f, com.zalviren.shaded.cover.ris.runtime.a_2.e);

                // Prepare the header
                Runtime.header.a(System.currentTimeMillis());
                Runtime.header.a(p.b(com.zalviren.shaded.cover.ris.runtime.a_2.e));
                Runtime.header.b(hostName);
                Runtime.header.a(java_name, java_vendor, java_version);
                Runtime.header.a();

                com.zalviren.shaded.cover.ris.runtime.e.a_2.b("runtime: recording to '%s'", traces.a());

                // Log filters
                Runtime.logFilters("include", com.zalviren.shaded.cover.ris.runtime.a_2.q);
                Runtime.logFilters("exclude", com.zalviren.shaded.cover.ris.runtime.a_2.p_2);
            }
        } catch (final Throwable e) {
            // Any failure, including an unresolvable local host name, aborts class initialization.
            // Later uses of Runtime then fail with ExceptionInInitializerError.
            throw new RuntimeException("Unable to initialize the agent runtime", e);
        }
    }

    private static void logFilters(final String name, final com.zalviren.shaded.cover.ris.runtime.e.c<String> filters) {
        final int n = filters.a();

        com.zalviren.shaded.cover.ris.runtime.e.a_2.b(
            "runtime: using %d user %s filters%s", n, name, n > 0 ? ":" : "");
        for (final String filter : filters) {
            com.zalviren.shaded.cover.ris.runtime.e.a_2.b("runtime:  '%s'", filter);
        }
    }

    /**
     * The termination routine.
     */
    public static void a() {
        try {
            if (com.zalviren.shaded.cover.ris.runtime.a_2.c) {
                try {
                    // Give a little chance to the application threads to finish their logs properly, i.e allow their
                    // clock to maximally progress.

                    com.zalviren.shaded.cover.ris.runtime.e.a_2.b("runtime: terminate: waiting at most 10s for other threads to stop...");

                    // Each wait stops as soon as two snapshots of thread clocks in a row are
                    // equal. The second, coarser wait runs only if the first timed out, so the
                    // total bound is 200 ms × 25 + 500 ms × 10 = 10 s. A return of true means the
                    // wait timed out.
                    if (Runtime.waitForQuiescence(200, 25) && Runtime.waitForQuiescence(500, 10))
                        com.zalviren.shaded.cover.ris.runtime.e.a_2.a("runtime: terminate: done, maximum wait time exceeded, moving on...");
                    else
                        com.zalviren.shaded.cover.ris.runtime.e.a_2.b("runtime: terminate: done, other threads are idle");
                } catch (final InterruptedException e) {
                    com.zalviren.shaded.cover.ris.runtime.e.a_2.a("runtime: terminate: done, wait interrupted, moving on...");
                    com.zalviren.shaded.cover.ris.runtime.e.a_2.a(e);
                }


                // Stop logging.
                // noinspection ConstantConditions
                b().c();

                // Install the count of each target.
                com.zalviren.shaded.cover.ris.runtime.e.a_2.b("runtime: terminate: saving target hit counts...");
                int ntargets = 0, nhits = 0;
                for (int i = 0; i < Runtime.c_3; i++) {
                    final d_2 member;
                    final int hits;

                    member = Runtime.members[i];

                    if (member.c && !member.d_3) {
                        assert member.b.e_3 != f.FIELD : "Expected non-field member";

                        // hits is the configured limit minus member.h. For example, a limit of 5
                        // with h at 2 gives 3 hits. The assertions below expect 0 ≤ h and hits ≤
                        // 5.
                        hits = com.zalviren.shaded.cover.ris.runtime.a_2.f - member.h;

                        assert member.h >= 0 : String.format(
                            "Expected count >= 0 but got %d", member.h);
                        assert hits <= 5 : String.format(
                            "Expected count <= 5 but got %d", hits);

                        Runtime.hitCounts.a(member.b, hits);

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
                com.zalviren.shaded.cover.ris.runtime.e.a_2.b(
                    "runtime: terminate: done, %d fields and methods, %d target methods, average %.2f hits/target",
                    Runtime.c_3, ntargets, average);

                // Stop interception.
                com.zalviren.shaded.cover.ris.transform.e.b().close();

                // Cleanup the header.
                Runtime.header.b(System.currentTimeMillis());

                // This is the end!!
                Runtime.b_3.f();
                // The end time is written and the tracker is finished before any stream is closed.
                // Closing the streams first would lose these final writes.
                Runtime.b_3.g();

                // Time to free the streams.
                com.zalviren.shaded.cover.ris.runtime.e.a_2.b("runtime: terminate: closing trace files...");
                Runtime.header.close();
                Runtime.traceWriter.close();
                Runtime.fileWriter.close();
                Runtime.hitCounts.close();
            }
        } catch (final Throwable e) {
            // Every failure is caught and logged, so the shutdown hook never throws and the final
            // message below is always logged.
            com.zalviren.shaded.cover.ris.runtime.e.a_2.b("runtime: terminate: error:");
            com.zalviren.shaded.cover.ris.runtime.e.a_2.b("runtime: terminate: == begin stack trace ==");
            com.zalviren.shaded.cover.ris.runtime.e.a_2.b(e);
            com.zalviren.shaded.cover.ris.runtime.e.a_2.b("runtime: terminate: == end stack trace ==");
        }

        com.zalviren.shaded.cover.ris.runtime.e.a_2.b("runtime: terminate: done, bye!");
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
        long[] n = a_2.f();

        for (int t = 0; t < tries; t++) {
            // On the first pass old is null and n is not, so the check fails and the loop always
            // sleeps at least once. A snapshot with a different length, because a new thread
            // registered, also counts as progress.
            if (Arrays.equals(old, n))
                return false;

            Thread.sleep(step);

            old = n;
            n = a_2.f();
        }

        return true;
    }

    /**
     * Insert a member in the tables and set the appropriate index to auto-increment the method counter.
     *
     * @param className        the class name.
     * @param memberName       the member name.
     * @param memberDescr      the member description.
     * @param interfaceElement whether the member belongs to an interface.
     * @return the method corresponding to {@code memberName}, {@code memberDescr} inside {@code className}.
     */
    public static d_2 a(final String className, final String memberName,
                                                final String memberDescr, final boolean interfaceElement) {
        int i;
        assert com.zalviren.shaded.cover.ris.runtime.a_2.c : "The runtime must be enabled";
        // Recording must be off in the calling thread, so that work done while registering a
        // member is not itself traced.
        assert !Runtime.b().d() : "Method recording must be disabled";

        // Grow the member array if necessary
        if (Runtime.c_3 >= Runtime.members.length) {
            final d_2[] grown;

            grown = new d_2[Runtime.members.length << 1];
            System.arraycopy(Runtime.members, 0, grown, 0, Runtime.members.length);
            Runtime.members = grown;
        }

        // Growth happens before the index is taken, so members[i] is always in bounds. Starting
        // from 4096, the array doubles to 8192, then 16384, and so on. Nothing here is locked, so
        // concurrent calls must be serialized by the caller.
        i = Runtime.c_3++;
        final d_2 member;
        final f memberType = f.of(memberName, memberDescr);

        final e_2 memberDescription =
            new e_2(i, memberType, className, memberName, memberDescr, interfaceElement);

        // Write told information down disk
        Runtime.fileWriter.a(memberDescription);

        // Fields are never instrumented and start with a count of 0. Methods start with the
        // configured limit, or Integer.MAX_VALUE for classes that transform.e.b accepts.
        if (memberType.isField()) {
            Runtime.b_3.e(); // Note the field
            member = new d_2(memberDescription, i, false, 0);
            // This key must match the one onJavaLangReflectFieldSet builds from Class.getName()
            // and Field.getName(). If it does not, reflective writes are never found.
            Runtime.fieldMembers.a(
                n.a(p.b(className), memberName), member);
        } else {
            Runtime.b_3.d(); // Note the method
            final boolean instrument = com.zalviren.shaded.cover.ris.transform.e.a(memberDescription.b);
            final int count = com.zalviren.shaded.cover.ris.transform.e.b(className) ? Integer.MAX_VALUE : com.zalviren.shaded.cover.ris.runtime.a_2.f;
            member = new d_2(memberDescription, i, instrument, count);
        }

        // The description is written to disk before the member becomes visible in the array.
        Runtime.members[i] = member;
        return member;
    }

    public static void setRetransformedShadow(Object obj, Shadow shadow) {
        shadows.a(obj, shadow);
    }

    public static Shadow getRetransformedUsageShadow(Object obj) {
        return shadows.b(obj);
    }

    public static Shadow getRetransformedStorageShadow(Object obj) {
        return shadows.a(obj);
    }

    public static void dropRetransformedShadow(Object obj) {
        // Storing DUMMY instead of removing the entry makes onEnterInstanceMethod skip every later
        // call on this object.
        shadows.a(obj, Shadow.DUMMY);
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
                    return length > 16 ? new com.zalviren.shaded.cover.ris.runtime.shadow.c(length) : obj;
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
                // The order of these checks matters. Classes passed by transform.e.d are returned
                // unchanged. Excluded classes are wrapped. Classes matching transform.e.c yield
                // null. Only the remaining classes go to the shadow table.
                if (com.zalviren.shaded.cover.ris.transform.e.d(name)) return obj;
                // Every access to excludedClasses locks the set itself. Adding and looking up must
                // both keep doing so.
                synchronized (Runtime.excludedClasses) {
                    if (Runtime.excludedClasses.a(name)) return new d(obj);
                }
                if (com.zalviren.shaded.cover.ris.transform.e.c(name)) return null;
                return shadows.b(obj);
            }
        }
    }

    public static Shadow getStorageShadowAtRuntime(Object obj) {
        if (obj == null) return null;
        else if (obj instanceof Shadowed) return ((Shadowed) obj).$__getStorageShadow();
        else if (obj.getClass().isArray()) return Shadow.DUMMY;
        else {
            synchronized (Runtime.excludedClasses) {
                if (Runtime.excludedClasses.a(obj.getClass().getName())) return Shadow.DUMMY;
            }
            return shadows.a(obj);
        }
    }

    /**
     * Exclude the specified class.
     *
     * @param info the class to exclude.
     */
    public static void a(final com.zalviren.shaded.cover.ris.runtime.b.b info) {
        synchronized (Runtime.excludedClasses) {
            // Names are stored with dots so they match Class.getName() in the lookups above.
            Runtime.excludedClasses.b(info.b.replace('/', '.'));
        }
    }

    /**
     * Retrieve the {@link a_2 current thread state}, assuming the runtime is enabled.
     * <p>
     * If the runtime is disabled, this method must not be called.
     *
     * @return the {@link a_2 current thread state}.
     */
    public static a_2 b() {
        assert com.zalviren.shaded.cover.ris.runtime.a_2.c : "Expected runtime enabled";
        return Runtime.threadStates.get();
    }

    /**
     * Called when the a method is about to be invoked.
     *
     * @param member the {@link d_2} representing the invoked method or field.
     * @param object the object on which the method will be called or the field will be modified.
     * @return the pushed {@link Invocation}.
     */
    public static Invocation onEnterInit(final d_2 member, final Shadow object, final Object... arguments) {
        final a_2 current;
        final Invocation invocation;

        // Method recording is enabled in this thread?
        current = Runtime.threadStates.get();
        if (current.enabled) {
            // Unlike the method hooks, this neither checks member.j nor rejects DUMMY.
            k.a(object);

            // Create the new invocation and register it to thread and object.
            invocation = new Invocation(
                member, current.a(), current.invocations.c(), object, arguments);
            current.invocations.a(invocation);
            object.add(invocation);
            if (com.zalviren.shaded.cover.ris.runtime.a_2.l) ++member.i;

            // Tracing is switched off while the text fields are gathered, so calls made while
            // formatting values are not recorded. The old value is restored rather than set to
            // true, so an outer disabled section stays disabled.
            if (com.zalviren.shaded.cover.ris.runtime.e.a_2.c) {
                // noinspection ConstantConditions
                final boolean oldEnabled = current.c();

                // Gather the text trace fields.
                final long threadId = Thread.currentThread().getId();
                final Object[] traceFields = {
                    threadId, invocation.getClock(), p.a(invocation.this_), invocation.index(),
                    current.invocations.a() - 2, p.a(invocation.this_),
                    member.b.b, p.a(invocation.getArguments())};

                current.a(oldEnabled);
            }

            return invocation;
        }

        return null;
    }

    /**
     * Called when the a method is about to be invoked.
     *
     * @param member the {@link d_2} representing the invoked method or field.
     * @param object the object on which the method will be called or the field will be modified.
     * @return the pushed {@link Invocation}.
     */
    public static Invocation onEnterInstanceMethod(
        final d_2 member, final Shadow object, final Object... arguments) {
        final a_2 current;
        final Invocation invocation;

        // Method recording is enabled in this thread and for this member?
        current = Runtime.threadStates.get();
        if (!current.enabled || member.j) return null;
        // Arrays, excluded classes and dropped objects carry DUMMY or no shadow, so their calls
        // are never recorded.
        if (object == null || object == Shadow.DUMMY) return null;

        // Create the new invocation and register it to thread and object.
        invocation = new Invocation(
            member, current.a(), current.invocations.c(), object, arguments);
        current.invocations.a(invocation);
        object.add(invocation);
        if (com.zalviren.shaded.cover.ris.runtime.a_2.l) ++member.i;

        Runtime.logEntry(current, invocation);
        return invocation;
    }

    /**
     * Called when the a method is about to be invoked.
     *
     * @param member the {@link d_2} representing the invoked method or field.
     * @return the pushed {@link Invocation}.
     */
    public static Invocation onEnterStaticMethod(
        final d_2 member, final Object... arguments) {
        final a_2 current;
        final Invocation invocation;

        // Method recording is enabled in this thread and for this member?
        current = Runtime.threadStates.get();
        if (!current.enabled || member.j) return null;

        // Create the new invocation and register it to thread.
        invocation = new Invocation(member, current.a(), current.invocations.c(), null, arguments);
        // Invocations.c() is read before the push, so it comes from the enclosing frame.
        current.invocations.a(invocation);
        if (com.zalviren.shaded.cover.ris.runtime.a_2.l) ++member.i;

        Runtime.logEntry(current, invocation);
        return invocation;
    }

    /**
     * Gathers the text trace fields of an entry with tracing disabled.
     *
     * @param current    the {@link a_2} to disable tracing in.
     * @param invocation the {@link Invocation} entered.
     */
    private static void logEntry(final a_2 current, final Invocation invocation) {
        boolean oldEnabled;
        long threadId;

        if (!com.zalviren.shaded.cover.ris.runtime.e.a_2.c) return;

        oldEnabled = current.c();

        // Gather the text trace fields.
        threadId = Thread.currentThread().getId();
        // When member.b.f is set, the receiver fields are left out of the entry.
        if (invocation.member.b.f) {
            final Object[] traceFields = {threadId, invocation.getClock(),
                current.invocations.a() - 2, invocation.member.b.b, invocation.member.b.c,
                p.a(invocation.getArguments())};
        } else {
            final Object[] traceFields = {
                threadId, invocation.getClock(), p.a(invocation.this_), invocation.index(),
                current.invocations.a() - 2, p.a(invocation.this_),
                invocation.member.b.c, p.a(invocation.getArguments())};
        }
        current.a(oldEnabled);
    }

    /**
     * Called when the a method is about to return.
     *
     * @param returnValue the returned value or {@code null} for {@code void} methods.
     */
    public static void onReturn(final Shadow returnValue, final Invocation entered) {
        final a_2 current;

        // A null entered means the matching enter hook did not record, so return hooks do nothing.
        if (entered == null) return;

        // Logging happens before the pop, so the depth computed there still counts the returning
        // invocation.
        Runtime.logReturnValue(entered, returnValue);

        entered.setReturn(returnValue);

        current = Runtime.threadStates.get();
        // The pop assumes the top of this thread's stack is entered. Enter and exit hooks must
        // stay paired per thread.
        current.invocations.d();

        // Connect any shadow.
        if (returnValue != null) returnValue.addReturn(entered);

        // Serialize to binary now that we're done.
        // Check before taking the IO lock to stay fast.
        if (c_2.a(entered)) {
            // The binary write happens with tracing off, so anything it calls is not recorded.
            final boolean oldEnabled = current.c();
            Runtime.traceWriter.b(entered);
            current.a(oldEnabled);
        }
    }

    /**
     * Called when the a non-Shadow method is about to return.
     *
     * @param returnValue the returned value or {@code null} for {@code void} methods.
     */
    public static void onReturnNonShadow(final Object returnValue, final Invocation entered) {
        final a_2 current;

        if (entered == null) return;

        Runtime.logReturnValue(entered, returnValue);

        entered.setReturn(returnValue);

        current = Runtime.threadStates.get();
        current.invocations.d();

        // Serialize to binary now that we're done.
        // Check before taking the IO lock to stay fast.
        if (c_2.a(entered)) {
            final boolean oldEnabled = current.c();
            Runtime.traceWriter.b(entered);
            current.a(oldEnabled);
        }
    }

    /**
     * Called when the a method is about to return.
     *
     * @param returnValue the Array return value.
     */
    public static void onReturnArray(final Object[] returnValue, final Invocation entered) {
        final a_2 current;

        if (entered == null) return;

        Runtime.logReturnValue(entered, returnValue);

        entered.setReturn(returnValue);

        // Only elements that are Shadow instances are linked to the invocation.
        current = Runtime.threadStates.get();
        current.invocations.d();

        // Connect any return shadow.
        if (returnValue != null)
            for (Object obj : returnValue)
                if (obj instanceof Shadow)
                    ((Shadow) obj).addReturn(entered);

        // Serialize to binary now that we're done.
        // Check before taking the IO lock to stay fast.
        if (c_2.a(entered)) {
            final boolean oldEnabled = current.c();
            Runtime.traceWriter.b(entered);
            current.a(oldEnabled);
        }
    }

    /**
     * Called when the a method is about to return.
     *
     * @param returnValue the returned value or {@code null} for {@code void} methods.
     */
    public static void onReturnDynamic(final Object returnValue, final Invocation entered) {
        final a_2 current;

        if (entered == null) return;

        Runtime.logReturnValue(entered, returnValue);

        entered.setReturn(returnValue);

        current = Runtime.threadStates.get();
        current.invocations.d();

        // Connect any shadow.
        if (returnValue instanceof Shadow)
            ((Shadow) returnValue).addReturn(entered);

        // Serialize to binary now that we're done.
        // Check before taking the IO lock to stay fast.
        if (c_2.a(entered)) {
            final boolean oldEnabled = current.c();
            Runtime.traceWriter.b(entered);
            current.a(oldEnabled);
        }
    }

    private static void logReturnValue(
        final Invocation entered, final Object returnValue) {
        boolean oldEnabled;

        if (!com.zalviren.shaded.cover.ris.runtime.e.a_2.c) return;

        // noinspection ConstantConditions
        final a_2 current = Runtime.threadStates.get();

        // Gather the text trace fields.
        oldEnabled = current.c();
        final long threadId = Thread.currentThread().getId();
        if (entered.member.b.f) {
            final Object[] traceFields = {threadId, entered.getClock(), current.invocations.a() - 2,
                p.a(returnValue)};
        } else {
            final Object[] traceFields = {threadId, entered.getClock(), p.a(entered.this_), entered.index(),
                current.invocations.a() - 2, p.a(returnValue)};
        }
        current.a(oldEnabled);
    }

    /**
     * Called when the a {@code void} method is about to return.
     */
    public static void onReturnVoid(final Invocation entered) {
        final a_2 current;

        if (entered == null) return;

        if (com.zalviren.shaded.cover.ris.runtime.e.a_2.c) {
            // noinspection ConstantConditions
            final a_2 tc;
            final boolean oldEnabled;

            // Gather the text trace fields.
            tc = Runtime.threadStates.get();
            oldEnabled = tc.c();
            final long threadId = Thread.currentThread().getId();
            if (entered.member.b.f) {
                final Object[] traceFields = {threadId, entered.getClock(), tc.invocations.a() - 2};
            } else {
                final Object[] traceFields = {threadId, entered.getClock(), p.a(entered.this_), entered.index(),
                    tc.invocations.a() - 2};
            }
            tc.a(oldEnabled);
        }

        entered.setReturnVoid();

        current = Runtime.threadStates.get();
        current.invocations.d();

        // Serialize to binary now that we're done.
        // Check before taking the IO lock to stay fast.
        if (c_2.a(entered)) {
            final boolean oldEnabled = current.c();
            Runtime.traceWriter.b(entered);
            current.a(oldEnabled);
        }
    }

    /**
     * Called when the a method is about to end with an exception.
     *
     * @param exception an object that is shown to represent the exception if any.
     * @param entered   the invocation that ended with an exception.
     */
    public static void onThrow(final Shadow exception, final Invocation entered) {
        final a_2 current;

        if (entered == null) return;

        if (com.zalviren.shaded.cover.ris.runtime.e.a_2.c) {
            final a_2 tc; // noinspection ConstantConditions
            final boolean oldEnabled;

            // Gather the text trace fields.
            tc = Runtime.threadStates.get();
            oldEnabled = tc.c();
            final long threadId = Thread.currentThread().getId();
            if (entered.member.b.f) {
                final Object[] traceFields = {threadId, entered.getClock(), tc.invocations.a() - 2,
                    p.a(exception)};
            } else {
                final Object[] traceFields = {threadId, entered.getClock(), p.a(entered.this_), entered.index(),
                    tc.invocations.a() - 2, p.a(exception)};
            }
            tc.a(oldEnabled);
        }

        entered.setException(exception);

        current = Runtime.threadStates.get();
        current.invocations.d();

        // Serialize to binary now that we're done.
        // Check before taking the IO lock to stay fast.
        if (c_2.a(entered)) {
            final boolean oldEnabled = current.c();
            Runtime.traceWriter.b(entered);
            current.a(oldEnabled);
        }
    }

    public static byte[] onLambdaDefine(Class<?> cls, byte[] bytes) {
        byte[] transformed;
        final ClassLoader loader = cls.getClassLoader();

        // A null result from transform means the bytes were left unchanged, so the original bytes
        // are returned.
        if ((transformed = com.zalviren.shaded.cover.ris.transform.e.b().transform(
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
            final n key;
            final d_2 member;
            key = n.a(
                obj.getDeclaringClass().getName(), obj.getName());
            // noinspection SynchronizeOnNonFinalField
            synchronized (com.zalviren.shaded.cover.ris.transform.e.b()) {
                // The field table is read under the lock of the object that transform.e.b()
                // returns.
                member = Runtime.fieldMembers.a(key);
            }

            // Fields never registered through a(...) are ignored.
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
            if (b().d())
                return securityManager;
            else return null;
        }
    }

    public static Object onJdkInternalModuleModulesDefineModule(Object module) {
        com.zalviren.shaded.cover.ris.runtime.c.c.a(module, com.zalviren.shaded.cover.ris.runtime.c.c.a);

        return module;
    }

    /**
     * Called when a field is about to be modified.
     *
     * @param member the {@link d_2} representing the modified field.
     * @param object the object whose field will be modified.
     * @param value  the value stored in the field.
     */
    public static void onFieldPut(
        final d_2 member, final Shadow object, final Object value) {
        final a_2 current;
        final Invocation invocation;

        current = Runtime.threadStates.get();
        if (!current.enabled) return;

        k.a(object);

        // Create the new invocation and register it to object.
        invocation = new Invocation(
            member, current.a(), current.invocations.c(), object, value);
        object.add(invocation);
        if (com.zalviren.shaded.cover.ris.runtime.a_2.l) ++member.i;


        if (com.zalviren.shaded.cover.ris.runtime.e.a_2.c) {
            // noinspection ConstantConditions
            final boolean oldEnabled = current.c();

            // Gather the text trace fields.
            final long threadId = Thread.currentThread().getId();
            final Object[] traceFields = {
                threadId, invocation.getClock(), p.a(invocation.this_), invocation.index(),
                current.invocations.a() - 2, member.b.f ? 'P' : 'p',
                member.b.f ? member.b.b : p.a(new Object[]{invocation.this_}),
                member.b.c, p.a(new Object[]{invocation.getArguments()[0]})};

            current.a(oldEnabled);
        }
    }

    public static void onSpringAbstractApplicationContextFinishRefresh(Object springApplicationContext) {
        try {
            // Any failure is logged and swallowed so the application's refresh continues.
            g.a(springApplicationContext);
        } catch (Throwable e) {
            com.zalviren.shaded.cover.ris.runtime.e.a_2.a("Unable to record the context of the Spring application. Ignoring and continuing:");
            com.zalviren.shaded.cover.ris.runtime.e.a_2.a(e);
        }
    }

    public static void onSystemProperties() {
        try { i.a(); } catch (Throwable e) {
            com.zalviren.shaded.cover.ris.runtime.e.a_2.a("Unable to record the Properties of the System. Ignoring and continuing:");
            com.zalviren.shaded.cover.ris.runtime.e.a_2.a(e);
        }
    }

    public static void onSystemEnvironmentVariables() {
        try { i.b(); } catch (Throwable e) {
            com.zalviren.shaded.cover.ris.runtime.e.a_2.a("Unable to record the Environment Variables of the System. Ignoring and continuing:");
            com.zalviren.shaded.cover.ris.runtime.e.a_2.a(e);
        }
    }

    public static void onNoInitObjectConstruction(final Object obj) {
        final com.zalviren.shaded.cover.ris.runtime.b.b cls =
            com.zalviren.shaded.cover.ris.runtime.b.b.a(obj.getClass());
        final com.zalviren.shaded.cover.ris.transform.b_2 kind =
            com.zalviren.shaded.cover.ris.transform.e.b().a(cls);

        Runtime.onNoInitObjectConstruction(obj, kind);
    }


    public static void onNoInitObjectConstruction(final Object obj, final com.zalviren.shaded.cover.ris.transform.b_2 kind) {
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
    public static void c() {
        return;
    }
}
