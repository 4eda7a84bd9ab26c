package com.zalviren.fuzztest.core;

/**
 * The custom exception that represents errors running this tool.
 */
public final class FuzzTestException extends RuntimeException {

    /**
     * This constructor allows library user to create detailed exception with specific message
     * text representing the cause of the problem.
     *
     * @param message The human-readable message detailing the description of the problem.
     */
    public FuzzTestException(final String message) {
        // Use when there is no underlying throwable to chain.
        super(message);
    }

    /**
     * This constructor allows library user to create detailed exception with specific message
     * text representing the cause of the problem.
     *
     * @param message The human-readable message detailing the description of the problem.
     * @param cause   The exception that caused the exit situation.
     */
    public FuzzTestException(final String message, final Throwable cause) {
        // Keeps the original throwable as the cause so its stack trace stays attached.
        super(message, cause);
    }

}
