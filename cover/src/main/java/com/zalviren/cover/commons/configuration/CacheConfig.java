/*
 * Configuration section named "cache", bound to the shared CoverConfig passed in.
 */
package com.zalviren.cover.commons.configuration;

public final class CacheConfig extends ConfigSection {
    CacheConfig(final CoverConfig config) {
        super("cache", config);
    }
}
