package com.zalviren.cover.agent;

import com.zalviren.cover.agent.common.AgentLogging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * This class is meant to be injected into the classpath of the code under test.
 * Artificial calls of its methods will be injected by the agent into instrumented code under test.
 */
@SuppressWarnings("unused") // suppress unused warnings, as these methods are not used in this code, but is instrumented to code under test and used from there
public final class ThreadStoppingAndExceptionHandlingRuntime {

    /**
     * Prefix matched against every frame of the creating thread's stack; any match means the
     * executor is left unregistered.
     */
    public static final String REACTOR_SCHEDULERS_CLASSNAME_PREFIX = "reactor.core.scheduler.";
    public static final String DISPOSE_METHOD_NAME = "dispose";

    // interrupt thread when this returns true
    private static volatile BooleanSupplier threadStoppingPredicate = () -> false;
    /**
     * The default is false, so no executor services or disposables are recorded until a predicate
     * is installed.
     */
    private static volatile BooleanSupplier threadRecordingPredicate = () -> false;

    /**
     * The injected code includes stores to this field whenever NPE is caught.
     * This allows the agent to communicate with the client code and report caught NPEs.
     */
    @SuppressWarnings("FieldCanBeLocal") // suppress warnings that this can be local variable, see above reason
    public static boolean nullPointerCaught = false;

    /**
     * Returns the previous limit so the caller can restore it afterwards.
     */
    public static int updateBackEdgeCountLimit(int newLimit) {
        int limit = backEdgeCountLimit;
        backEdgeCountLimit = newLimit;
        return limit;
    }

    /**
     * Resets all 256 hashed per-thread counters, so every thread starts counting from zero.
     */
    public static void clearBackEdgeCount() {
        for (int i = 0; i < backEdgeCounts.length(); ++i)
            backEdgeCounts.set(i, 0);
    }

    /**
     * Integer.MAX_VALUE means the back-jump counter never exceeds the limit, so loops are never
     * stopped by count.
     */
    private static int backEdgeCountLimit = Integer.MAX_VALUE;
    /**
     * Receives the caller's StackTraceElement string; the default accepts every caller.
     */
    private static Predicate<String> backJumpStoppingClassFilter = (ignored) -> true;

    public static void setBackJumpStoppingClassFilter(Predicate<String> predicate) {
        backJumpStoppingClassFilter = predicate;
    }

    public static BooleanSupplier getThreadStoppingPredicate() {
        return threadStoppingPredicate;
    }

    public static void setThreadStoppingPredicate(BooleanSupplier predicate) {

        threadStoppingPredicate = predicate;
    }

    public static BooleanSupplier getThreadRecordingPredicate() {
        return threadRecordingPredicate;
    }

    public static void setThreadRecordingPredicate(BooleanSupplier predicate) {

        threadRecordingPredicate = predicate;
    }


    /**
     * Threads are hashed by the low 8 bits of their id into 256 counters. For example, ids 5 and
     * 261 share slot 5 and so add to one count.
     */
    private static final int BITS_TO_HASH_IN_THREAD_ID = 8;
    private static final int THREAD_ID_HASH_MASK = (1 << BITS_TO_HASH_IN_THREAD_ID) - 1;
    private static final AtomicIntegerArray backEdgeCounts = new AtomicIntegerArray(1 << BITS_TO_HASH_IN_THREAD_ID);

    /**
     * Consulted only once the current thread is already interrupted, or from the catch hook.
     */
    private static void stopThreadIfNeccesary() {
        if (!threadStoppingPredicate.getAsBoolean()) return;
        stopThread(null);
    }

    /**
     * The interrupt flag is set first, so it stays set even when nothing is thrown. Later back
     * jumps and catch blocks in the same thread then come back here.
     */
    public static void stopThread(@Nullable Throwable t) {
        Thread.currentThread().interrupt();

        ThreadDeath death = new ThreadDeath();
        if (t != null) {
            death.initCause(t);
        }
        logThreadDeath(death);

        // When a static initializer is on the stack, the ThreadDeath is not thrown. An exception
        // escaping a static initializer would fail initialization of that class for the rest of
        // the JVM's life.
        boolean isInStaticInitCall = Arrays.stream(death.getStackTrace())
                .anyMatch(m -> "<clinit>".equals(m.getMethodName()));
        if (!isInStaticInitCall) {
            throw death;
        }
    }

    @Nullable
    private static volatile Consumer<ThreadDeath> loggingCallback;

    private static void logThreadDeath(ThreadDeath e) {
        // Reads the volatile field once, so a concurrent setLoggingCallback(null) cannot cause a
        // null call.
        Consumer<ThreadDeath> callback = loggingCallback;
        if (callback != null) {
            callback.accept(e);
        }
    }

    /**
     * Does the cheap interrupt check first; the stopping predicate runs only for interrupted
     * threads.
     */
    public static void onBackJump() {
        if (!Thread.currentThread().isInterrupted()) {
            return;
        }
        stopThreadIfNeccesary();
    }

    public static void onCodeUnderTestBackJump() {
        if (!Thread.currentThread().isInterrupted()) {
            // Uninterrupted threads count back jumps in their hashed slot, not in a per-thread
            // count.
            int counter = backEdgeCounts.incrementAndGet(
                    (int) (Thread.currentThread().getId() & THREAD_ID_HASH_MASK)
            );
            if (counter > backEdgeCountLimit) {
                // Resets the counter before any stop, so the next run of the loop gets a full
                // budget again. The reset happens even if the filter declines to stop.
                backEdgeCounts.set(
                        (int) (Thread.currentThread().getId() & THREAD_ID_HASH_MASK),
                        0
                );
                // Index 0 is getStackTrace, index 1 is this method, and index 2 is the
                // instrumented code that made the back jump.
                StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
                String callerString = caller.toString();

                if (backJumpStoppingClassFilter.test(callerString)) {
                    stopThread(new UnboundedLoopException(
                            caller.getClassName(),
                            caller.getMethodName(),
                            caller.getLineNumber()));
                }
            }
            return;
        }

        stopThreadIfNeccesary();
    }

    /**
     * A blanket catch of NPE to detect when NPE is partially caught by instrumented code.
     * It is simpler to instrument at each catch block rather than considering all possible locations are the code
     * can continue running and caught NPE is to be trusted:
     * (1) after catch block
     * (2) in finally block
     * (3) code triggered from within catch or finally blocks
     */
    public static void onCatchBlock(Throwable t) {
        // An Error with this exact class name is rethrown at once, before any interrupt or NPE
        // handling.
        if (t.getClass().getName().equals("com.zalviren.cover.defender.a") && t instanceof Error) {
            throw (Error) t;
        }
        // A caught interruption or ThreadDeath, or a still-set interrupt flag, must not let code
        // under test carry on silently.
        if ((t instanceof InterruptedException)
                || (t instanceof ThreadDeath)
                || Thread.currentThread().isInterrupted()) {
            stopThreadIfNeccesary();
        }

        if (t instanceof NullPointerException) {
            nullPointerCaught = true;
        }
    }

    private static final List<ExecutorService> registeredExecutorServices = Collections.synchronizedList(new ArrayList<>());
    private static final List<Runnable> registeredDisposables = Collections.synchronizedList(new ArrayList<>());

    /**
     * These are read-only views, not copies, so later registrations and clears show through them.
     */
    public static List<ExecutorService> getRegisteredExecutorServices() {
        return Collections.unmodifiableList(registeredExecutorServices);
    }

    public static List<Runnable> getRegisteredDisposables() {
        return Collections.unmodifiableList(registeredDisposables);
    }

    public static void clearRegisteredExecutorServices() {
        registeredExecutorServices.clear();
    }

    public static void clearRegisteredDisposables() {
        registeredDisposables.clear();
    }

    public static void onExecutorServiceCreation(ExecutorService executorService) {
        if (!threadRecordingPredicate.getAsBoolean()) {
            return;
        }

        Thread currentThread = Thread.currentThread();
        // Walks the whole stack of the current thread on every recorded creation.
        if (!isManagedByReactorSchedulers(currentThread) && !isNettyExecutor(executorService)) {
            registeredExecutorServices.add(executorService);
        }
    }

    public static void onDisposableCreation(Object disposable) {
        if (!threadRecordingPredicate.getAsBoolean()) {
            return;
        }

        try {
            // getDeclaredMethod finds only a dispose() with no parameters declared on the exact
            // runtime class. An inherited dispose is not found, and the object is logged and
            // skipped.
            Method disposeMethod = disposable.getClass().getDeclaredMethod(DISPOSE_METHOD_NAME);
            // Needed so dispose() can be invoked on non-public classes or methods.
            disposeMethod.setAccessible(true);
            Runnable disposableHandler = () -> {
                try {
                    disposeMethod.invoke(disposable);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // A failure inside dispose() surfaces only when the registered Runnable is
                    // run, wrapped in a RuntimeException.
                    throw new RuntimeException(e);
                }
            };
            registeredDisposables.add(disposableHandler);
        } catch (NoSuchMethodException e) {
            AgentLogging.debug("Callback called on method that does not implement Disposable: %s. It will not be recorded.", e.getMessage());
        }
    }

    private static boolean isManagedByReactorSchedulers(Thread currentThread) {
        return Arrays.stream(currentThread.getStackTrace())
                .anyMatch(element -> element.getClassName().startsWith(REACTOR_SCHEDULERS_CLASSNAME_PREFIX));
    }

    private static boolean isNettyExecutor(ExecutorService executorService) {
        return executorService.getClass().getName().startsWith("io.netty");
    }

    public static void setLoggingCallback(@Nullable Consumer<ThreadDeath> callback) {
        loggingCallback = callback;
    }
}
