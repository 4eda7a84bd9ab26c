/*
 * Configuration section named "reports", bound to the CoverConfig passed to its constructor.
 */
package com.zalviren.cover.commons.configuration;

public final class ReportsConfig extends ConfigSection {
    protected ReportsConfig(final CoverConfig config) {
        super("reports", config);
    }

}
