package com.zalviren.cover.commons.concurrent;

/**
 * Storage for performance related settings.
 */
public final class Performance {
    private static final int CORE_DIVISOR = 2;

    // At least one thread is always suggested.
    private static final int MIN_THREADS = 1;

    /**
     * Default number of separate threads assumed to be available
     * for parallel processing.
     *
     * @return A reasonable default number of threads for an operation.
     */
    public static int getSuggestedNumberOfBackgroundThreads() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Uses integer division: 8 cores give 4 threads, 3 cores give 1, and 1 core gives 0, which
        // is raised to 1.
        return Math.max(MIN_THREADS, cores / CORE_DIVISOR);
    }

    private Performance() {
        // Prevent instantiation
    }
}
