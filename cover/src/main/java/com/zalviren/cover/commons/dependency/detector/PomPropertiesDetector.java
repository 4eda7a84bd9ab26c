package com.zalviren.cover.commons.dependency.detector;

import com.zalviren.cover.commons.dependency.DependencyType;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/** Parses the pom.properties file to detect the version of a dependency. */
public class PomPropertiesDetector implements DependencyDetector {

  /**
   * "version" is the key Maven writes into pom.properties alongside groupId and artifactId.
   */
  public static final String VERSION = "version";
  public static final String POM_PROPERTIES_FILENAME = "pom.properties";

  /** The related Dependency type. */
  private final DependencyType dependencyType;

  /** The resource to check. */
  private final String resourceName;

  /** The property key to check. */
  private final String key;

  /**
   * The relative path (from the root of the jar file) to the pom.properties file. This path
   * excludes the "pom.properties" filename.
   */
  private final String propertiesPath;

  /** @see DependencyType#getName() */
  public PomPropertiesDetector(
      DependencyType dependencyType, String resourceName, String propertiesPath, String key) {
    this.dependencyType = dependencyType;
    this.resourceName = resourceName;
    this.propertiesPath = propertiesPath;
    this.key = key;
  }

  /** A PomProperties detector should have a related dependency type. */
  @Override
  public DependencyType getDependencyType() {
    return dependencyType;
  }

  /** The presence of the resource determines whether the detector is present. */
  @Override
  public boolean isPresent(ClassLoader classLoader) {
    // Only the resource must exist; the pom.properties file is first read in getVersion.
    return classLoader.getResource(resourceName) != null;
  }

  /**
   * Reads the dependencies "pom.properties" file to extract the configured entry.
   *
   * <p>The "pom.properties" file is looked up at the configured path within the jar that contains
   * the resource.
   *
   * @throws DependencyDetectorException if the version number could not be determined
   */
  @Override
  public Semver getVersion(ClassLoader classLoader) throws DependencyDetectorException {
    URL resourceUrl = classLoader.getResource(resourceName);
    if (resourceUrl == null) {
      throw new DependencyDetectorException(
          String.format(
              "Failed to determine %s version from pom.properties; resource not found: %s",
              getName(), resourceName));
    }
    try {
      // With resource "org/a/B.class" and propertiesPath "META-INF/maven/g/a",
      // "jar:file:/x.jar!/org/a/B.class" becomes
      // "jar:file:/x.jar!/META-INF/maven/g/a/pom.properties".
      URL propertyUrl =
          new URL(
              resourceUrl
                  .toString()
                  .replace(
                      "!/" + resourceName,
                      "!/" + propertiesPath + "/" + POM_PROPERTIES_FILENAME));

      URLConnection connection = propertyUrl.openConnection();
      // Disabling caches keeps this read from reusing or leaving open a shared cached JarFile.
      connection.setUseCaches(false);
      try (InputStream is = connection.getInputStream()) {
        Properties properties = new Properties();
        properties.load(is);
        String version = properties.getProperty(key);
        // A file that loads but lacks the key is reported separately from an unreadable file.
        if (version == null) {
          throw new DependencyDetectorException(
              String.format(
                  "Failed to determine %s version from manifest; pom.properties attributes not found: %s",
                  getName(), key));
        }
        try {
          return parseVersion(version);
        } catch (SemverException e) {
          throw new DependencyDetectorException(
              String.format("Failed to determine %s version from pom.properties", getName()), e);
        }
      }
    } catch (IOException e) {
      // Covers a malformed URL, a missing pom.properties and read errors alike.
      throw new DependencyDetectorException(
          String.format("Failed to determine %s version from pom.properties", getName()), e);
    }
  }

  /**
   * Parses the dependencies version number string to a semver object.
   *
   * @param text the string to parse
   * @return the semantic version
   */
  protected Semver parseVersion(String text) {
    // Overridable so subclasses can normalise unusual version text before parsing.
    return new Semver(text, Semver.SemverType.LOOSE);
  }
}
