package com.zalviren.cover.agent;

import com.zalviren.cover.agent.common.AgentLogging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Note for maintainers: this class might not execute in the context of code under test (methods not
 * invoked from instrumented code!). As such, it can be a problem if this class itself is
 * instrumented or causes other classes to get loaded, therefore this class MUST NOT BE INSTRUMENTED
 * and MUST manipulate its own internal state ONLY (which also implies only primitive or other
 * non-instrumented types are used)!
 */
public final class ThreadStoppingAndExceptionHandlingRuntime {

  public static final String REACTOR_SCHEDULERS_CLASSNAME_PREFIX = "reactor.core.scheduler.";
  public static final String DISPOSE_METHOD_NAME = "dispose";

  /**
   * Both predicates default to false, so nothing is stopped or recorded until they are set. They
   * are volatile so instrumented threads see a predicate installed from another thread.
   */
  private static volatile BooleanSupplier threadStoppingPredicate = () -> false;
  private static volatile BooleanSupplier threadRecordingPredicate = () -> false;
  /**
   * Set to true only by onCatchBlock within this class; resetting it is left to callers.
   */
  public static boolean nullPointerCaught = false;

  /**
   * Back jump counting limit. When a method exceeds this limit the currently running test will be
   * stopped. This should only be configured through {@link #updateBackEdgeCountLimit(int)}.
   */
  private static int backEdgeCountLimit = Integer.MAX_VALUE;

  /**
   * When a back jump limit is reached should we stop the currently running test? The filter is
   * tested against the stack frame of the back jump and can return true for all frames, false, or
   * defer by package or class.
   */
  private static Predicate<String> backJumpStoppingClassFilter = className -> true;

  // A number of bits of the thread id that we use for indexing the backEdgeCounts array below.
  // Has to be `0 < N <= 8`. The bigger the `N`, the more accurate it is, the more space
  // `backEdgeCounts` will occupy (`2^N` ints) and the slower it will be to wade through it when
  // clearing - so a balance has to be struck.
  private static final int BITS_TO_HASH_IN_THREAD_ID = 8;
  /**
   * With 8 bits the mask is 255, so thread id 300 uses slot 44 (300 & 255). Threads whose ids
   * differ by a multiple of 256 share one counter.
   */
  private static final int THREAD_ID_HASH_MASK = (1 << BITS_TO_HASH_IN_THREAD_ID) - 1;
  private static final AtomicIntegerArray backEdgeCounts =
      new AtomicIntegerArray(1 << BITS_TO_HASH_IN_THREAD_ID); // init to 0

  /**
   * Updates the maximum number of times that a method can be executed before being killed. Calling
   * this method will not reset the stored data for back edge counts.
   *
   * @param newValue The new limit.
   * @return The number of times that a method could be executed before being killed before the
   * update.
   */
  public static int updateBackEdgeCountLimit(int newValue) {
    // Returns the old limit so a caller can restore it later. Existing counts are kept, so a
    // lowered limit can trip on the next back jump.
    int previous = backEdgeCountLimit;
    backEdgeCountLimit = newValue;
    return previous;
  }

  /**
   * Slots are zeroed one at a time, so an increment racing with this loop can survive the clear.
   */
  public static void clearBackEdgeCount() {
    for (int i = 0; i < backEdgeCounts.length(); i++) {
      backEdgeCounts.set(i, 0);
    }
  }

  /**
   * Set if we are able to stop the test if the back edge limit is reached.
   *
   * @param backJumpStoppingClassFilter Filter if we can stop instrumented code.
   */
  public static void setBackJumpStoppingClassFilter(
      Predicate<String> backJumpStoppingClassFilter) {
    ThreadStoppingAndExceptionHandlingRuntime.backJumpStoppingClassFilter =
        backJumpStoppingClassFilter;
  }

  public static BooleanSupplier getThreadStoppingPredicate() {
    return threadStoppingPredicate;
  }

  public static void setThreadStoppingPredicate(BooleanSupplier threadStoppingPredicate) {
    ThreadStoppingAndExceptionHandlingRuntime.threadStoppingPredicate = threadStoppingPredicate;
  }

  public static BooleanSupplier getThreadRecordingPredicate() {
    return threadRecordingPredicate;
  }

  public static void setThreadRecordingPredicate(BooleanSupplier threadRecordingPredicate) {
    ThreadStoppingAndExceptionHandlingRuntime.threadRecordingPredicate = threadRecordingPredicate;
  }

  /**
   * Returns normally when no stop is requested, so the caller carries on.
   */
  private static void stopThreadIfNeccesary() {
    if (!threadStoppingPredicate.getAsBoolean()) {
      return;
    }
    stopThread(null);
  }

  /**
   * Stop the test associated with the thread. ThreadDeath will be thrown unless a static
   * initializer is on the stack.
   *
   * @param cause The throwable (if any) that should be used to describe the reason thread is to be
   * stopped.
   */
  public static void stopThread(@Nullable Throwable cause) {
    // Interrupt and exit ASAP
    Thread.currentThread().interrupt();

    // Created here so its stack trace records the current call chain, which is then searched for a
    // static initializer.
    ThreadDeath threadDeathError = new ThreadDeath();
    if (cause != null) { // Allow us to trace where this originated.
      threadDeathError.initCause(cause);
    }
    // Logged even when the error is not thrown because a static initializer is running.
    logThreadDeath(threadDeathError);

    // Throwing out of <clinit> would leave the class failed to initialise for every later use. In
    // that case the thread stays interrupted and returns instead.
    if (Arrays.stream(threadDeathError.getStackTrace())
        // Don't throw while a class is being initialised.
        .noneMatch(frame -> "<clinit>".equals(frame.getMethodName()))) {
      throw threadDeathError;
    }
  }

  // a mechanism for logging the ThreadStopping messages
  @Nullable private static volatile Consumer<ThreadDeath> loggingCallback;

  private static void logThreadDeath(ThreadDeath threadDeathError) {
    // Read the volatile field once so the null check and the call use the same callback, even if
    // setLoggingCallback runs at the same time.
    Consumer<ThreadDeath> loggingCallback = ThreadStoppingAndExceptionHandlingRuntime.loggingCallback;
    if (loggingCallback != null) {
      loggingCallback.accept(threadDeathError);
    }
  }

  /**
   * Handle back jumps in code not in the code under test.
   */
  public static void onBackJump() {
    // A thread that is not interrupted returns at once, so uninstrumented loops pay only this
    // check.
    if (!Thread.currentThread().isInterrupted()) { // try to exit ASAP without detailed logic
      return;
    }
    stopThreadIfNeccesary();
  }

  /**
   * Called by instrumented back jump locations in the code under test.
   */
  public static void onCodeUnderTestBackJump() {
    if (!Thread.currentThread().isInterrupted()) { // try to exit ASAP without detailed logic
      // Counts per thread-id slot, so colliding threads add to the same counter.
      int backEdgeCount =
          backEdgeCounts.incrementAndGet(
              (int) (Thread.currentThread().getId() & THREAD_ID_HASH_MASK));
      // Strictly greater: with a limit of 1000, the 1001st back jump trips. The default
      // Integer.MAX_VALUE can never be exceeded, so it disables the check.
      if (backEdgeCount > backEdgeCountLimit) {
        // The slot is reset before the filter runs, so counting restarts from 0 even when the
        // frame is not allowed to stop.
        backEdgeCounts.set((int) (Thread.currentThread().getId() & THREAD_ID_HASH_MASK), 0);
        // Index 2 skips getStackTrace and this method, leaving the frame of the method that made
        // the back jump.
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[2];
        String frame = stackTraceElement.toString();
        // The filter sees StackTraceElement.toString(), such as "pkg.Cls.m(Cls.java:12)", not only
        // the class name.
        if (backJumpStoppingClassFilter.test(frame)) {
          stopThread(
              new UnboundedLoopException(
                  stackTraceElement.getClassName(),
                  stackTraceElement.getMethodName(),
                  stackTraceElement.getLineNumber()));
        }
      }
      return;
    }
    // Once interrupted, back jumps are not counted; only the stopping predicate decides.
    stopThreadIfNeccesary();
  }

  /**
   * Called by instrumented code in the code under test at the starts of catch blocks.
   *
   * @param exception The exception caught by the catch block.
   */
  public static void onCatchBlock(Throwable exception) {
    // Code under test that catches the interruption or ThreadDeath would swallow the stop, so the
    // stop is re-raised from the catch block when requested.
    if (exception instanceof InterruptedException
        || exception instanceof ThreadDeath
        || Thread.currentThread().isInterrupted()) {
      // The code under test caught an interruption or a thread death: stop if requested.
      stopThreadIfNeccesary();
    }
    // Checked separately, so an NPE is flagged even when the stop above is not thrown.
    if (exception instanceof NullPointerException) {
      nullPointerCaught = true;
    }
  }

  /**
   * Copy-on-write lists, safe for concurrent registration. The getters return read-only views that
   * reflect later additions and clears.
   */
  private static final List<ExecutorService> registeredExecutorServices =
      new CopyOnWriteArrayList<>();
  private static final List<Runnable> registeredDisposables = new CopyOnWriteArrayList<>();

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

  /**
   * Register an `ExecutorService`, created during the `recorded` execution, so it can be easily
   * shut down after the execution. Services created by Reactor's schedulers are not registered.
   */
  public static void onExecutorServiceCreation(ExecutorService service) {
    // Services are registered only while the recording predicate holds.
    if (threadRecordingPredicate.getAsBoolean()) {
      Thread currentThread = Thread.currentThread();
      // This walks the whole stack of the current thread on every creation while recording.
      if (isManagedByReactorSchedulers(currentThread)) {
        return;
      }
      registeredExecutorServices.add(service);
    }
  }

  /**
   * the `reactor.core.Disposable` interface allows one to specify a `dispose()` method. We'd like
   * to keep track of the objects implementing it so that, if the test creates such an object, we
   * can call `dispose` on it after that test's execution.
   *
   * <p>Note that this will only be instrumented for the execution of the target methods, if it's
   * called elsewhere we won't be trying to keep track of it.
   */
  public static void onDisposableCreation(Object disposable) {
    if (threadRecordingPredicate.getAsBoolean()) {
      try {
        // getDeclaredMethod finds only a dispose() declared on the object's own class. An
        // inherited one raises NoSuchMethodException, and the object is logged and not registered.
        Method disposeMethod =
            disposable.getClass().getDeclaredMethod(DISPOSE_METHOD_NAME);
        // Needed so dispose() on non-public classes or methods can still be invoked reflectively.
        disposeMethod.setAccessible(true);
        Runnable dispose =
            () -> {
              try {
                disposeMethod.invoke(disposable);
              } catch (IllegalAccessException | InvocationTargetException e) {
                // Checked reflection exceptions are wrapped so the Runnable can throw them; the
                // failure surfaces when the disposable is run, not when it is registered.
                throw new RuntimeException(e);
              }
            };
        registeredDisposables.add(dispose);
      } catch (NoSuchMethodException e) {
        AgentLogging.debug(
                "Callback called on method that does not implement Disposable: %s. It will not be recorded.", e.getMessage());
      }
    }
  }

  // check if any stack frame of the current thread belongs to a class in the
  // `reactor.core.scheduler.` package, i.e. the thread is managed by a Reactor Scheduler
  private static boolean isManagedByReactorSchedulers(Thread currentThread) {
    // A match in any frame counts, not just the top one.
    return Arrays.stream(currentThread.getStackTrace())
        .anyMatch(
            stackTraceElement ->
                stackTraceElement.getClassName().startsWith(REACTOR_SCHEDULERS_CLASSNAME_PREFIX));
  }

  /**
   * Provide a callback that is called whenever a thread is cleaned-up.
   *
   * @param loggingCallback The callback to be executed or `null` to disable logging.
   */
  public static void setLoggingCallback(@Nullable Consumer<ThreadDeath> loggingCallback) {
    // Passing null turns off thread-death logging.
    ThreadStoppingAndExceptionHandlingRuntime.loggingCallback = loggingCallback;
  }
}
