/*
 * Resolves configuration values by key, checking JVM system properties, then environment
 * variables, then a properties file, and finally a caller-supplied default, and logs which source
 * supplied the value, redacting values whose key names a password. The file is read lazily once
 * and cached in the properties field, and savePropertyToFile writes into that same cached object,
 * so a save is also seen by later getProperty calls. The file is looked up in the directory from
 * getUserHomeDiffblueDirectory first, falling back to the constructor path, while saves only go to
 * that directory. Methods marked for testing, such as getSystemEnv and
 * getUserHomeDiffblueDirectory, can be overridden to replace system access.
 */
package com.zalviren.cover.commons.configuration;

import com.zalviren.cover.logging.f;
import com.zalviren.cover.utils.a_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/** Gets the environment and property set externally, used to configure the tool. */
public class Environment {
  private static final Logger logger = f.a(Environment.class);

  private static final String ENVIRONMENT_VARIABLE_PREFIX = "DIFFBLUE_";
  private static final String SYSTEM_PROPERTY_PREFIX = "com.zalviren.";
  private final String fileNamePrefix;
  /**
   * Filled by getPropertiesFromFile, where null means not yet loaded; once set it is never
   * reloaded, so file edits made after the first read are not seen.
   */
  private Properties properties;

  /**
   * Fallback file location, used only when no file of the same name exists in the home directory;
   * it stays null with the one-argument constructor.
   */
  @Nullable
  private Path propertiesPath;

  public Environment(String fileNamePrefix) {
    this.fileNamePrefix = fileNamePrefix;
  }

  public Environment(String fileNamePrefix, Path propertiesPath) {
    this.fileNamePrefix = fileNamePrefix;
    this.propertiesPath = propertiesPath;
  }

  /**
   * Precedence is system property, then environment variable, then properties file, then the
   * default. Key "foo.bar" is read as "com.zalviren.foo.bar", then "DIFFBLUE_FOO_BAR". The default
   * must be non-null because it is checked with isEmpty.
   */
  public String getProperty(String key, String defaultValue) {
    String property = System.getProperty(SYSTEM_PROPERTY_PREFIX + key);
    if (property != null) {
      logger.debug(
          "Property {} set as system property to value {}",
          key,
          redactIfPropertyNameContainsPassword(key, property));
      return property;
    }
    String envVar = getSystemEnvVar(key);
    if (envVar != null) {
      logger.debug(
          "Property {} set as environment variable to value {}",
          key,
          redactIfPropertyNameContainsPassword(key, envVar));
      return envVar;
    }
    // The first key that is found in neither system properties nor the environment triggers the
    // one-time file load here.
    property = getPropertiesFromFile().getProperty(key);
    if (property != null) {
      logger.debug(
          "Property {} set in properties file to value {}",
          key,
          redactIfPropertyNameContainsPassword(key, property));
      return property;
    }

    // An empty default only changes the log message; it is still returned as the result.
    if (defaultValue.isEmpty()) {
      logger.debug("Property {} has not been set, and no default value provided", key);
    } else {
      logger.debug("Property {} has not been set, using default value {}", key, defaultValue);
    }
    return defaultValue;
  }

  @VisibleForTesting
  String redactIfPropertyNameContainsPassword(String propertyName, String property) {
    // The key is matched case-insensitively, so "db.Password" and "adminPASSWORD" are both
    // redacted; the value itself plays no part in the decision.
    if (propertyName.toLowerCase().contains("password")) {
      return "REDACTED";
    }
    return property;
  }

  public void savePropertyToFile(String key, String property) {
    String propertiesFileName = getPropertiesFileName();
    // Reuses the cached Properties, so the written file holds every loaded entry plus the new one,
    // and put replaces any earlier value for the same key.
    Properties propertiesFromFile = getPropertiesFromFile();

    propertiesFromFile.put(key, property);

    // The properties are always written to the user home Diffblue directory
    Path path = getUserHomeDiffblueDirectory().resolve(propertiesFileName);

    // Files.newOutputStream creates or truncates the file; a write failure is only logged at debug
    // level, and the in-memory change made above stays.
    try (OutputStream outputStream = Files.newOutputStream(path)) {
      logger.debug("Saving properties file: {}", propertiesFileName);
      propertiesFromFile.store(outputStream, null);
    } catch (IOException ex) {
      logger.debug("Properties file could not be saved: {}", propertiesFileName, ex);
    }
  }

  private String getEnvVarName(String key) {
    // For key "foo.bar" this gives the prefix plus "FOO_BAR"; replaceAll takes a regular
    // expression, hence the escaped dot.
    final String prefixedAndUpperCaseKey =
        ENVIRONMENT_VARIABLE_PREFIX + key.replaceAll("\\.", "_").toUpperCase();
    return prefixedAndUpperCaseKey;
  }

  private String getSystemEnvVar(String key) {
    return getSystemEnv(getEnvVarName(key));
  }

  /** Read properties from a file, if exists; otherwise, return an empty object. */
  @VisibleForTesting
  Properties getPropertiesFromFile() {
    // The null check makes loading happen at most once; a missing or unreadable file still leaves
    // an empty, cached object, so later calls do not retry.
    if (properties == null) {
      properties = new Properties();
      String propertiesFileName = getPropertiesFileName();
      try {
        Path propertiesPath = getPropertiesFile(propertiesFileName);
        if (propertiesPath != null) {
          try (InputStream input = Files.newInputStream(propertiesPath)) {
            logger.debug("Loading properties from file: {}", propertiesFileName);
            properties.load(input);
          } catch (IOException ex) {
            logger.debug("Properties file could not be read: {}", propertiesPath, ex);
          }
        }
      } catch (Exception ex) {
        logger.debug("No properties file could be loaded: {}", propertiesFileName, ex);
      }
    }
    return properties;
  }

  @VisibleForTesting
  String getPropertiesFileName() {
    // With prefix "cover" the name becomes "cover.properties".
    return fileNamePrefix + ".properties";
  }

  /**
   * Tries to find the properties file.
   *
   * <p>If it exists in the user home Diffblue directory, this one gets used; otherwise the path
   * given to the constructor is returned, which may be null.
   */
  @Nullable
  private Path getPropertiesFile(String fileName) {
    Path homePropertyPath = getUserHomeDiffblueDirectory().resolve(fileName);
    File homePropertyFile = homePropertyPath.toFile();

    // Only existence is checked, so a home file that then fails to read is not replaced by the
    // constructor path; the result is an empty cached Properties.
    if (homePropertyFile.exists()) {
      logger.debug(
          "Using properties file found in user home Diffblue directory: {}", homePropertyPath);
      return homePropertyPath;
    } else {
      logger.debug("Using properties file in the given path");
      return propertiesPath;
    }
  }

  @VisibleForTesting
  Path getUserHomeDiffblueDirectory() {
    return a_2.b();
  }

  @VisibleForTesting
  String getSystemEnv(String key) {
    // Returns null when the variable is unset, which getProperty treats as a signal to fall
    // through to the file.
    return System.getenv(key);
  }
}
