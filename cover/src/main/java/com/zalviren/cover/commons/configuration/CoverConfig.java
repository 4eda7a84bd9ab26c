/*
 * Holds the single process-wide configuration, created eagerly when the class initializes, and
 * answers typed queries by reading string properties through its ConfigSection base and parsing
 * them. It wraps a CoverProperties store named "cover", so file lookups use cover.properties, and
 * whether resolved values are cached is decided once, at construction.
 */
package com.zalviren.cover.commons.configuration;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * User-facing configuration option-store
 * <p>
 * Singleton environment-wide configuration
 */
public final class CoverConfig extends ConfigSection {
    /**
     * Environment-wide configuration object
     */
    private static final CoverConfig instance = new CoverConfig();

    /* Section configuration */
    private final CacheConfig cacheSection = new CacheConfig(this);
    private final LicenceConfig licenceSection = new LicenceConfig(this);
    private final ReportsConfig reportsSection = new ReportsConfig(this);
    private final MiscConfig miscSection = new MiscConfig(this);

    private CoverConfig() {
        super("cover", new CoverProperties("cover").withCacheDisabledKey("cover.disableEnvironmentCache"));
    }

    public static CoverConfig getInstance() {
        return instance;
    }

    public final boolean isSandboxEnabled() {
        // Boolean.parseBoolean is true only for "true" in any letter case, so "yes" or "1" leave
        // the sandbox off and also turn policy enforcement off.
        return Boolean.parseBoolean(getProperty("experimental.sandbox", "false"));
    }

    public final boolean isSandboxPolicyEnforced() {
        return Boolean.parseBoolean(getProperty("experimental.sandbox.policy.enforcement", "true"));
    }

    /**
     * @return Set of extra logging debugging flags, in the order given.
     */
    public final Set<String> getExtraLoggingFlags() {
        final String extraLoggingFlags =
            getPropertyWithAlias("extraLogging", "", "extra.logging");
        // Returning early avoids a set holding one empty string, which splitting an empty string
        // would produce.
        if (extraLoggingFlags.isEmpty()) {
            return Collections.emptySet();
        }
        // Entries are not trimmed, so "a, b" gives "a" and " b"; the LinkedHashSet drops repeats
        // while keeping first-seen order.
        return Arrays.stream(extraLoggingFlags.split(","))
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public final boolean isDfaDisabled() {
        return Boolean.parseBoolean(getPropertyWithAlias("dfa.disabled", "false", "disable.dfa"));
    }

    public final String getAutowiredAlternative() {
        return getPropertyWithAlias("spring.autowiredAlternative", "", "autowired.alternative");
    }
}
