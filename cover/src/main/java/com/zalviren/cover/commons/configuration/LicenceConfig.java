/*
 * Configuration section named "licence", constructible only from this package, bound to the
 * CoverConfig passed in.
 */
package com.zalviren.cover.commons.configuration;

import com.zalviren.cover.logging.LoggerFactory;

public class LicenceConfig extends ConfigSection {
    static {
        LoggerFactory.getLogger(LicenceConfig.class);
    }

    LicenceConfig(final CoverConfig config) {
        super("licence", config);
    }
}
