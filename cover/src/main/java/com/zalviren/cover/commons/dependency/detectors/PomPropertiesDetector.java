/*
 * Reads a dependency's version from a Maven pom.properties file stored in the same jar as a marker
 * class resource. The marker's URL is rewritten to point at pomDirectory/pom.properties, and the
 * file is loaded as Java properties. The single version key is then parsed loosely as semver. A
 * missing resource, an IO error, a parse error and an absent key all become a DetectionException.
 */
package com.zalviren.cover.commons.dependency.detectors;

import com.zalviren.cover.commons.dependency.DependencyType;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class PomPropertiesDetector implements VersionDetector {
  private final DependencyType dependency;
  private final String resource;
  private final String key;
  private final String pomDirectory;

  public PomPropertiesDetector(
      DependencyType dependencyType, String resourceName, String pomDirectory, String versionKey) {
    this.dependency = dependencyType;
    this.resource = resourceName;
    this.pomDirectory = pomDirectory;
    this.key = versionKey;
  }

  @Override
  public DependencyType dependency() {
    return dependency;
  }

  @Override
  public final boolean isPresent(ClassLoader loader) {
    return loader.getResource(resource) != null;
  }

  @Override
  @SneakyThrows
  public Semver detectVersion(ClassLoader applicationClassLoader) {
    URL url = applicationClassLoader.getResource(resource);
    if (url == null) {
      throw new DetectionException(
          String.format(
              "Failed to determine %s version from pom.properties; resource not found: %s",
              dependencyName(), resource));
    }

    URL manifestUrl;
    try {
      // E.g. pomDirectory META-INF/maven/org.testng/testng turns
      // jar:file:/t.jar!/org/testng/TestNG.class into
      // jar:file:/t.jar!/META-INF/maven/org.testng/testng/pom.properties.
      manifestUrl =
          new URL(
              url.toString()
                  .replace("!/" + resource, "!/" + pomDirectory + "/pom.properties"));

      URLConnection connection = manifestUrl.openConnection();
      connection.setUseCaches(false);

      try (InputStream inputStream = connection.getInputStream()) {
        Properties pomProperties = new Properties();
        pomProperties.load(inputStream);
        // A missing key skips the parse and falls through past the try blocks to the final
        // exception.
        String version = pomProperties.getProperty(key);
        if (version != null) {
          try {
            return new Semver(version, Semver.SemverType.LOOSE);
          } catch (SemverException ex) {
            throw new DetectionException(
                String.format("Failed to determine %s version from pom.properties", dependencyName()),
                ex);
          }
        }
      }
    } catch (IOException ex) {
      throw new DetectionException(
          String.format("Failed to determine %s version from pom.properties", dependencyName()), ex);
    }

    throw new DetectionException(
        String.format(
            "Failed to determine %s version from manifest; pom.properties attributes not found: %s",
            dependencyName(), key));
  }
}
