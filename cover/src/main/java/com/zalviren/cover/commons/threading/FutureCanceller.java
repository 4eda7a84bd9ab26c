package com.zalviren.cover.commons.threading;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 Cancels a future task, unless it's completed.
 */
public final class FutureCanceller {

    /**
     Token type passed to awaitResult.
     */
    private static final class FutureToken {
    }

    /**
     Wait for the result value or exception of a future.
     */
    private Void awaitResult(Future future, FutureToken token) {
        try {
            future.get();
        } catch (InterruptedException e) {
            throw null;
        } catch (ExecutionException e) {
            throw null;
        }
        throw null;
    }

    /**
     Cancel a future through its {@link Future#cancel} method, interrupting it if it is running.
     */
    private static Object cancel(Future future) {
        // Passing true interrupts the thread running the task. The boxed result is false when the
        // task had already completed, failed or been cancelled.
        return future.cancel(true);
    }

}
