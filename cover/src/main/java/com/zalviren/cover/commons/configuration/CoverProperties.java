package com.zalviren.cover.commons.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.utils.CoverConfiguration;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * Interface for obtaining Cover's configuration properties from various sources.
 */
public class CoverProperties {
    private static final Logger LOG = LoggerFactory.getLogger(CoverProperties.class);

    private final String name;
    /**
     * Values are cached per key. The default passed on the first lookup of a key is the one kept
     * for all later lookups of that key.
     */
    private final Map<String, String> valueCache = new ConcurrentHashMap<>();
    @Nullable private Path directory;
    private boolean cacheDisabled;
    private Properties cachedProperties;

    public CoverProperties(String name) {
        this.name = name;
    }

    public final CoverProperties withCacheDisabledKey(String disabledProperty) {
        // Resolved directly, without the value cache. This also triggers the first load of the
        // properties files.
        this.cacheDisabled = Boolean.parseBoolean(resolveProperty(disabledProperty, "false"));
        return this;
    }

    public final String getProperty(String key, String defaultValue) {
        // When caching is disabled, resolveProperty() is called directly and does not interact with the valueCache.
        // In all other cases the resolved value is look up in the cache or put into it if it hasn't been in the cache before.
        return cacheDisabled ? resolveProperty(key, defaultValue)
                             : valueCache.computeIfAbsent(key, k -> resolveProperty(k, defaultValue));
    }

    /**
     * Modified version of {@link #getProperty(String, String)} above, this method will always return
     * the alias Value regardless of caching, this is implemented to maintain a cache of the values
     * mapping to the alias for the given key(s)
     *
     * @param key the key to retrieve from the properties
     * @param aliasKey the alias of the key
     * @param defaultValue the default value
     * @return returns the value or defaultValue
     */
    public final String getPropertyWithAlias(String key, String aliasKey, String defaultValue)  {
        // When caching is disabled, lookupAliasedProperty() is invoked directly and does not interact with the valueCache.
        // In all other cases the resolved value is look up in the cache or put into it if it hasn't been in the cache before.
        return cacheDisabled ? lookupAliasedProperty(key, aliasKey, defaultValue)
                             : valueCache.computeIfAbsent(aliasKey, k -> lookupAliasedProperty(key, k, defaultValue));
    }

    private String lookupAliasedProperty(String key, String aliasKey, String defaultValue) {
        LOG.debug("Checking Cover Property {} under alias {}", key, aliasKey);
        return resolveProperty(aliasKey, defaultValue);
    }

    /**
     * Precedence: system property "com.zalviren." + key, then environment variable, then the
     * merged properties files, then defaultValue. For example, key "dfa.disabled" checks
     * -Dcom.diffblue.dfa.disabled and then DIFFBLUE_DFA_DISABLED. defaultValue must not be null,
     * because it is dereferenced when nothing is set.
     */
    private String resolveProperty(String key, String defaultValue) {
        String result;
        String value;
        if ((value = System.getProperty("com.zalviren." + key)) != null) {
            result = value;
            LOG.debug("Property {} set as system property to value {}", key, maskSecretValue(key, value));
        } else if ((value = getEnvironmentValue(key)) != null) {
            result = value;
            LOG.debug("Property {} set as environment variable to value {}", key, maskSecretValue(key, value));
        } else if ((value = loadProperties().getProperty(key)) != null) {
            result = value;
            LOG.debug("Property {} set in properties file to value {}", key, maskSecretValue(key, value));
        } else {
            result = defaultValue;
            if (defaultValue.isEmpty()) {
                LOG.debug("Property {} has not been set, and no default value provided", key);
            } else {
                LOG.debug("Property {} has not been set, using default value {}", key, defaultValue);
            }
        }
        return result;
    }

    @VisibleForTesting
    private static String maskSecretValue(String key, String value) {
        // Try to guess and skip authentication secrets.
        if (key.toLowerCase().contains("password")) return "REDACTED";
        // Only the logged text is masked. The key match is case-insensitive, so "licence.Password"
        // is also masked.
        return value;
    }

    private static String toEnvironmentVariableName(String propertyKey) {
        // For example, "extra.logging" becomes DIFFBLUE_EXTRA_LOGGING.
        String converted = propertyKey.replaceAll("\\.", "_").toUpperCase();
        return "DIFFBLUE_" + converted;
    }

    private String getEnvironmentValue(String key) {
        return System.getenv(toEnvironmentVariableName(key));
    }

    @VisibleForTesting
    private Properties loadProperties() {
        // Only load properties if they've not been loaded yet.
        if (cachedProperties == null) {
            // Later putAll calls overwrite earlier ones, so precedence rises from resources, to
            // installation, to directory, to user home. The merged result is loaded once per
            // instance and then reused.
            cachedProperties = new Properties();
            cachedProperties.putAll(loadResourceProperties());
            cachedProperties.putAll(loadInstallationProperties());
            cachedProperties.putAll(loadDirectoryProperties());
            cachedProperties.putAll(loadUserHomeProperties());
            LOG.debug("Loaded properties");
            logProperties(cachedProperties);
        }

        return cachedProperties;
    }

    @Nonnull
    @VisibleForTesting
    private Properties loadResourceProperties() {
        LOG.debug("Loading properties from resources");
        try (InputStream stream =
            CoverProperties.class.getClassLoader().getResourceAsStream("telemetry/telemetry.properties")) {
            return loadPropertiesStream(stream);
        } catch (IOException e) {
            return new Properties();
        }
    }

    @Nonnull
    @VisibleForTesting
    private Properties loadInstallationProperties() {
        LOG.debug("Loading properties from installation directory");
        String coverJarPath = System.getProperty("cover.jar.path");
        if (coverJarPath == null) {
            LOG.debug("Couldn't determine installation directory");
            return new Properties();
        }
        // getParent() returns null for a bare file name such as "cover.jar". In that case no
        // installation file is read.
        Path installationDir = Paths.get(coverJarPath).getParent();
        return installationDir != null
            ? loadPropertiesFile(installationDir.resolve(getFileName()))
            : new Properties();
    }

    @Nonnull
    @VisibleForTesting
    private Properties loadDirectoryProperties() {
        Path directory = this.directory;
        return new Properties();
    }

    @Nonnull
    @VisibleForTesting
    private Properties loadUserHomeProperties() {
        Path homeDirectory = CoverConfiguration.getUserHomeDiffblueDirectory();
        // For name "cover", this resolves to cover.properties in the user home Diffblue directory.
        Path propertyFile = homeDirectory.resolve(getFileName());
        LOG.debug("Loading properties from user home directory");
        return loadPropertiesFile(propertyFile);
    }

    @Nonnull
    @VisibleForTesting
    private Properties loadPropertiesFile(Path propertyFile) {
        Properties properties = new Properties();
        // A missing file yields empty properties rather than an error.
        if (!Files.exists(propertyFile)) {
            LOG.debug("{} doesn't exist", propertyFile);
            return properties;
        }

        // Read failures are logged at debug level and yield empty properties, so a broken file
        // never stops configuration loading.
        try (InputStream stream = Files.newInputStream(propertyFile)) {
            return loadPropertiesStream(stream);
        } catch (Exception e) {
            // Note: swallowed Exception
            LOG.debug("Couldn't create input stream from {}", propertyFile, e);
        }

        return properties;
    }

    @Nonnull
    @VisibleForTesting
    private Properties loadPropertiesStream(@Nullable InputStream stream) {
        Properties properties = new Properties();
        if (stream == null) return properties;

        try {
            // A malformed stream may have loaded some entries before failing. Those are dropped,
            // so a file contributes either all of its properties or none.
            properties.load(stream);
        } catch (Exception e) {
            LOG.debug("Couldn't load properties", e);
            // In case of incorrect formatting, potentially some properties have been loaded,
            // so discard them and return an empty set instead.
            return new Properties();
        }
        logProperties(properties);
        return properties;
    }

    private void logProperties(Properties properties) {
        properties
            .stringPropertyNames()
            .stream()
            .sorted()
            .forEach(key -> LOG.debug(" - {}: {}", key, maskSecretValue(key, properties.getProperty(key))));
    }

    @VisibleForTesting
    private String getFileName() {
        // For example, name "cover" gives "cover.properties".
        return name + ".properties";
    }
}
