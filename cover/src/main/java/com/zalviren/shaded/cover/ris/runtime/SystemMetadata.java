package com.zalviren.shaded.cover.ris.runtime;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the system properties and environment variables as system metadata, each at most once.
 */
public abstract class SystemMetadata {

    private static final AtomicBoolean propertiesLoaded = new AtomicBoolean(false);
    private static final AtomicBoolean environmentLoaded = new AtomicBoolean(false);

    /**
     * Reads system properties into System metadata.
     */
    public static void loadSystemProperties() {
        // compareAndSet lets exactly one caller perform the load. Later or concurrent calls return
        // at once, possibly before the first load has finished.
        if (propertiesLoaded.compareAndSet(false, true)) {
            for (Map.Entry<Object, Object> propertyEntry : System.getProperties().entrySet()) {
                // Properties may hold non-String keys or values, so both are converted with
                // toString.
                Metadata.systemProperty(propertyEntry.getKey().toString(), propertyEntry.getValue().toString());
            }
        }
    }

    /**
     * Reads environment variables into System metadata.
     */
    public static void loadEnvironment() {
        // The environment is copied at most once, under the same compare-and-set rule as the
        // properties.
        if (environmentLoaded.compareAndSet(false, true)) {
            for (Map.Entry<String, String> environmentEntry : System.getenv().entrySet()) {
                Metadata.systemEnvironmentVariable(environmentEntry.getKey(), environmentEntry.getValue());
            }
        }
    }
}
