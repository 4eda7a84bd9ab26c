package com.zalviren.cover.commons.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * An ordered queue of tasks with a bounded number of tasks running concurrently. Task additions can be interleaved
 * with running tasks. Awaiting the completion of all tasks is only supported when all tasks have been enqueued.
 * Individual tasks can fail without affecting other tasks. Errors for failing tasks will be logged.
 */
public class FutureQueue {
    /**
     * Pairs a deferred task factory with the message logged if that task fails. The factory is
     * only invoked when a thread slot frees up.
     */
    private static class TaskFactoryWithMessage {
        public final Supplier<Future<?>> TaskFactory;
        public final String Message;

        public TaskFactoryWithMessage(Supplier<Future<?>> taskFactory, String message) {
            TaskFactory = taskFactory;
            Message = message;
        }
    }

    /**
     * Guards isCancelled, runningTasks and the check-then-start in add() and startTask(), so no
     * task is created after cancel() has set the flag.
     */
    private final Object mutex = new Object();

    /**
     * Holds the futures produced by the factories. Entries are dropped on completion only while
     * the queue is not cancelled.
     */
    private final Collection<Future<?>> runningTasks = new ArrayList<>();

    private final Queue<TaskFactoryWithMessage> tasks = new ConcurrentLinkedQueue<>();

    private final int maxThreads;

    private final BiConsumer<String, Exception> log;

    private boolean isCancelled = false;

    /**
     * Queue of tasks where the default number of threads is used.
     * @see Performance#getSuggestedNumberOfBackgroundThreads()
     * @param log Method for logging errors thrown by tasks.
     */
    public FutureQueue(BiConsumer<String, Exception> log) {
        this(log, Performance.getSuggestedNumberOfBackgroundThreads());
    }

    /**
     * Queue with a specified number of threads.
     * @param log Method for logging errors thrown by tasks.
     * @param maxThreads Maximum number of threads that will be used to run tasks.
     */
    public FutureQueue(BiConsumer<String, Exception> log, int maxThreads) {
        this.log = log;
        // Expected to be at least 1. With 0, nothing is started and await() waits in take() with
        // no task running.
        this.maxThreads = maxThreads;
    }

    /**
     * <p>Enqueue a task that will be run once there is a free background thread
     * set up via the constructor.</p>
     * <p>The task may also be cancelled if {@link #cancel()} is called before the task starts.</p>
     * <p>All errors thrown by the task are logged.</p>
     * @param taskFactory Factory that produces a {@link Future} to be awaited.
     * @param errorMessage Error message that will be logged alongside the exception cause if one is thrown.
     */
    public void add(Supplier<Future<?>> taskFactory, String errorMessage) {
        synchronized (mutex) {
            checkCancelled();
            tasks.add(new TaskFactoryWithMessage(taskFactory, errorMessage));
        }
    }

    /**
     * <p>Start as many tasks as there are allowed threads available and wait for
     * all tasks to finish.</p>
     * <p>Only safe to call once all tasks have been enqueued. Additions after
     * this is started may not run.</p>
     * <p>Task failures are logged without further interrupting the execution of
     * other jobs.</p>
     * <p>Execution is interrupted if {@link #cancel()} is called.</p>
     */
    public void await() {
        // A cached pool is enough because at most maxThreads wrapper callables are outstanding at
        // once.
        final ExecutorService executor = Executors.newCachedThreadPool();
        try {
            final CompletionService<Void> completionService = new ExecutorCompletionService<>(executor);
            // This count is also the number of wrappers still outstanding once the queue drains,
            // because each later start follows exactly one take().
            final int runningTasks = startMaximumNumberOfTasks(completionService);
            submitNewTaskOnCompletionWhileAvailable(completionService);
            waitUntilAllTasksAreCompleted(completionService, runningTasks);
        } catch(ExecutionException e) {
            final Throwable cause = e.getCause();
            // A wrapper rethrows the CancellationException from future.get() on a cancelled task,
            // and get() delivers it wrapped in ExecutionException.
            if (cause instanceof CancellationException) {
                // Propagate cancellation but without ExecutionException wrapper.
                throw (CancellationException)cause;
            } else {
                log.accept("Task submission failed. Some results may be missing.", e);
            }
        } catch (InterruptedException e) {
            log.accept("Interrupted while waiting for jobs to be completed. Some jobs may not be executed.", e);
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Cancel all running and queued tasks.
     */
    public void cancel() {
        synchronized (mutex) {
            isCancelled = true;
            // No other thread will start tasks as long as isCancelled is true.
            tasks.clear();
        }
        // Running tasks are cancelled asynchronously on separate threads.
        final Collection<Callable<Object>> cancellations = new ArrayList<>();
        for (Future<?> task : runningTasks) {
            cancellations.add(() -> task.cancel(true));
        }
        final ExecutorService executor = Executors.newCachedThreadPool();
        try {
            // Returns only after every cancel(true) call has finished.
            executor.invokeAll(cancellations);
        } catch (InterruptedException e) {
            log.accept("Interrupted while waiting for jobs to be cancelled. Some jobs may still be running.", e);
        } finally {
            executor.shutdown();
        }
    }

    private void checkCancelled() {
        if (isCancelled) {
            throw new CancellationException();
        }
    }

    private int startMaximumNumberOfTasks(CompletionService<Void> completionService) {
        final int availableTasks = tasks.size();
        // For example, maxThreads 4 with 10 queued tasks starts 4, and with 2 queued tasks starts
        // 2.
        final int tasksToStart = Math.min(maxThreads, availableTasks);
        for (int i = 0; i < tasksToStart; i++) {
            final TaskFactoryWithMessage task = tasks.remove();
            startTask(completionService, task);
        }
        return tasksToStart;
    }

    private void startTask(CompletionService<Void> completionService,
                           TaskFactoryWithMessage task) {
        final Future<?> future;
        synchronized (mutex) {
            // Re-checked under the mutex. A concurrent cancel() either comes first and aborts this
            // start, or comes after and finds the new future in runningTasks.
            checkCancelled();
            future = task.TaskFactory.get();
            runningTasks.add(future);
        }
        completionService.submit(
            () -> {
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                    log.accept(task.Message, e);
                }
                synchronized (mutex) {
                    // Once cancelled, entries stay in place, so cancel() iterates a collection
                    // that completions no longer modify.
                    if (!isCancelled) {
                        runningTasks.remove(future);
                    }
                }
                // Needed for api to compile but never used.
                return null;
            });
    }

    /** Start new tasks until no jobs are left, waiting for a completed task before starting each one. */
    private void submitNewTaskOnCompletionWhileAvailable(CompletionService<Void> completionService) throws InterruptedException {
        TaskFactoryWithMessage nextTask = tasks.poll();
        while (nextTask != null) {
            // Blocks until one running task finishes, which keeps the number running at the limit.
            completionService.take();
            startTask(completionService, nextTask);
            nextTask = tasks.poll();
        }
    }

    /** Wait until all running jobs have been completed. */
    private void waitUntilAllTasksAreCompleted(CompletionService<Void> completionService, int runningTasks)
        throws ExecutionException, InterruptedException {
        // runningTasks is the count from startMaximumNumberOfTasks, equal to the wrappers not yet
        // taken. get() rethrows a wrapper's own failure.
        for (int i = 0; i < runningTasks; i++) {
            completionService.take().get();
        }
    }
}
