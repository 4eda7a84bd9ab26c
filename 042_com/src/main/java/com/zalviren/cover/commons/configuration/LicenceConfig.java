package com.zalviren.cover.commons.configuration;

import com.zalviren.cover.logging.LoggerFactory2;

/**
 * Section named "licence" under CoverConfig. It adds no members beyond ConfigSection.
 */
public class LicenceConfig extends ConfigSection {
    static {
        LoggerFactory2.getLogger(LicenceConfig.class);
    }

    LicenceConfig(final CoverConfig config) {
        super("licence", config);
    }
}
