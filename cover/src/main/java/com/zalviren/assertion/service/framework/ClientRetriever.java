package com.zalviren.assertion.service.framework;

import com.zalviren.cover.health.Pinger;

/**
 * Closing a retriever with try-with-resources runs shutdown, so implementations put their cleanup
 * there.
 */
public interface ClientRetriever extends AutoCloseable {
    /**
     * Checks if the implementing service can be retrieved or is active.
     */
    boolean isAvailable();

    /**
     * Gets the client implementation for use.
     */
    Pinger getClient();

    /**
     * Default implementation does nothing. If relevant to the service it can be used to properly shutdown
     * the service.
     */
    default void shutdown() { }

    /**
     * Allows for AutoCloseable use. Delegates to shutdown().
     */
    @Override
    default void close() {
        shutdown();
    }
}
