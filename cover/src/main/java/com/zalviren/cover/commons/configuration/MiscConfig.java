package com.zalviren.cover.commons.configuration;

/**
 * Section named "misc" under CoverConfig. It adds no members beyond ConfigSection.
 */
public final class MiscConfig extends ConfigSection {
    MiscConfig(final CoverConfig config) {
        super("misc", config);
    }
}
