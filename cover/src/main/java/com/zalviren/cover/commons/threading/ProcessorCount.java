package com.zalviren.cover.commons.threading;

/**
 * Estimates the number of processors for the purpose of deciding how many
 * worker threads should be allocated to work.
 */
public final class ProcessorCount {
    /**
     * Generate the best guess at the optimal number of worker threads to use.
     *
     * @return half the number of available processors, but at least one.
     */
    public static int workerCount() {
        int count = Runtime.getRuntime().availableProcessors();
        // Halved processor count, clamped to one. For example, 8 processors give 4, and 1
        // processor gives 0, which becomes 1.
        return Math.max(1, count / 2);
    }
}
