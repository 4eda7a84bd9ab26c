package com.zalviren.cover.combination;

import com.zalviren.cover.cancellation.Cancellable;

/**
 * An interface for a task that can be run.
 */
public interface Task {
    /**
     * Takes no input and returns nothing, so an implementation's effects are its only output.
     */
    @Cancellable
    void run();
}
