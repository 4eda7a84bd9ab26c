package com.zalviren.cover.commons.configuration;

/**
 * A named section of the configuration. Its keys are qualified by the names of the sections that
 * hold it, e.g. key "experimental.sandbox" of the root section "cover" is looked up as
 * "cover.experimental.sandbox", and key "dir" of its section "cache" as "cover.cache.dir". The
 * lookup order is that of {@link CoverProperties}.
 */
public abstract class ConfigSection {
    private final String path;
    private final CoverProperties properties;

    /** The root section, reading from the given properties. */
    protected ConfigSection(final String name, final CoverProperties properties) {
        this.path = name;
        this.properties = properties;
    }

    /** A section held by the given section. */
    protected ConfigSection(final String name, final ConfigSection parent) {
        this.path = parent.path + "." + name;
        this.properties = parent.properties;
    }

    /** @return the value of the key in this section, or the default value if it is not set */
    public final String getProperty(final String key, final String defaultValue) {
        return properties.getProperty(path + "." + key, defaultValue);
    }

    /**
     * @return the value that the properties hold under the alias (a key outside the sections, such
     *     as "extra.logging"), or the default value if it is not set
     */
    public final String getPropertyWithAlias(
        final String key, final String defaultValue, final String aliasKey) {
        return properties.getPropertyWithAlias(path + "." + key, aliasKey, defaultValue);
    }
}
