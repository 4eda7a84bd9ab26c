/*
 * Resolves named settings by prefixing each name with a root name, then checking an environment
 * variable derived from that full name, then a properties file, and finally a caller-supplied
 * default. The properties file is read lazily on the first lookup that misses the environment, and
 * the result is cached in the properties field for every later lookup. A file in the user home
 * directory takes precedence over the path given to the constructor. Any read failure is logged at
 * debug level and leaves an empty property set, so lookups simply fall back to the default.
 */
package com.zalviren.cover.commons.configuration;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.utils.DefaultConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

public class Environment {
    private static final Logger logger = LoggerFactory.getLogger(Environment.class);
    private static final String ENVIRONMENT_VARIABLE_PREFIX = "DIFFBLUE_";
    private final String rootName;
    private Properties properties;

    /**
     * Stays null when only a root name is given; then only the home-directory file can supply
     * values.
     */
    @Nullable private Path propertiesPath;

    public Environment(String rootName) {
        this.rootName = rootName;
    }

    public Environment(String rootName, Path propertiesPath) {
        this.rootName = rootName;
        this.propertiesPath = propertiesPath;
    }

    /**
     * Gets the value of the named property or the default if not found.
     * Looks in the following places in order:
     * 1: In OS environment
     * 2: In the '&lt;rootName&gt;.properties' file
     * 3: In given default value
     */
    public String getProperty(String name, String defaultValue) {
        // The same qualified name is used for both sources, so an environment variable always
        // overrides the file.
        String fullName = getPropertyNameWithRoot(name);

        // 1) Search system environment
        String value = getSystemEnvVar(fullName);

        // 2) Search for the property in the '<rootName>.properties' file
        if (value == null) {
            Properties propertiesFromFile = getPropertiesFromFile();
            value = propertiesFromFile.getProperty(fullName);
        }

        if (value != null) {
            logger.debug("Property {} has value {}", fullName, value);
        }

        // 3) Use given default
        return value == null ? defaultValue : value;
    }

    private String getPropertyNameWithRoot(String name) {
        // With rootName "cover", "timeout" becomes "cover.timeout", while "cover.timeout" is
        // returned unchanged.
        return name.startsWith(rootName) ? name : rootName + "." + name;
    }

    private String getEnvVarName(String propertyName) {
        // Dots become underscores and the result is upper-cased, so "cover.timeout" becomes the
        // prefix followed by "COVER_TIMEOUT".
        return ENVIRONMENT_VARIABLE_PREFIX + propertyName.replaceAll("\\.", "_").toUpperCase();
    }

    private String getSystemEnvVar(String name) {
        String envVarName = getEnvVarName(name);
        return getSystemEnv(envVarName);
    }

    private Properties getPropertiesFromFile() {
        // The null check makes the load happen once per instance; a failed load still caches the
        // empty set, so it is not retried.
        if (properties == null) {
            properties = new Properties();

            String propertiesFileName = rootName + ".properties";

            // The outer catch also covers failures while resolving the file location, not just
            // reading it.
            try {
                Path propertiesFile = getPropertiesFile(propertiesFileName);
                if (propertiesFile != null) {
                    try (InputStream fileStream = Files.newInputStream(propertiesFile)) {
                        logger.debug("Loading properties from file: " + propertiesFileName);
                        properties.load(fileStream);
                    } catch (IOException e) {
                        logger.debug("Properties file could not be read: " + propertiesFile, e);
                    }
                }
            } catch (Exception e) {
                logger.debug("No properties file could be loaded: " + propertiesFileName, e);
            }
        }

        return properties;
    }

    @Nullable
    private Path getPropertiesFile(String propertiesFileName) {
        // Users home path takes precedence
        Path propertiesPath = getUserHomeDiffblueDirectory().resolve(propertiesFileName);

        if (propertiesPath.toFile().exists()) {
            logger.debug("Using properties file found in user home Diffblue directory: " + propertiesPath);
            return propertiesPath;
        }

        logger.debug("Using properties file in the given path");
        // May return null, in which case no file is read.
        return this.propertiesPath;
    }

    @VisibleForTesting
    Path getUserHomeDiffblueDirectory() {
        return DefaultConfiguration.getUserHomeDiffblueDirectory();
    }

    @VisibleForTesting
    String getSystemEnv(String name) {
        return System.getenv(name);
    }
}
