package com.zalviren.cover.commons.dependency.detector;

import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.logging.LoggerFactory;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;

/**
 * Detects a dependency when a certain resource exists and contains specific keys and values in its
 * manifest.
 */
public class ManifestDependencyDetector implements DependencyDetector {

  /** The logger */
  private static final Logger logger = LoggerFactory.getLogger(ManifestDependencyDetector.class);

  /** Bundle version manifest entry */
  public static final String BUNDLE_VERSION = "Bundle-Version";
  /** Implementation version manifest entry */
  public static final String IMPLEMENTATION_VERSION = "Implementation-Version";
  /** Specification version manifest entry */
  public static final String SPECIFICATION_VERSION = "Specification-Version";
  /** An entry that only exists when there is a manifest */
  public static final String MANIFEST_VERSION = "Manifest-Version";

  /** The related dependency type */
  private final DependencyType dependencyType;
  /** The resource to check */
  private final String resourceName;
  /** The specific keys to check */
  private final String[] keys;

  /**
   * @see #getName()
   */
  public ManifestDependencyDetector(DependencyType dependencyType, String resourceName, String... keys) {
    this.dependencyType = dependencyType;
    this.resourceName = resourceName;
    this.keys = keys;
    // With an empty key array getVersion never reads a value and always ends with "attributes not
    // found".
    assert keys.length > 0 : "Expected an array of at least 1 keys to check";
  }

  /** A Manifest detector should have a related dependency type */
  @Override
  public String getName() {
    return dependencyType.getName();
  }

  /**  A Manifest detector should have a related dependency type */
  @Override
  public DependencyType getDependencyType() {
    return dependencyType;
  }

  /** The presence of the resource determines whether the detector is present */
  @Override
  public boolean isPresent(ClassLoader classLoader) {
    // Only the resource must exist; a manifest or version entry is not required for presence.
    return classLoader.getResource(resourceName) != null;
  }

  /**
   * Searches the manifest for one of several configurable keys.
   * The keys are searched in the order given.
   * Then uses the first available value as the version number.
   * Limitation: assumes the resource is contained in a .jar file.
   *
   * @throws DependencyDetectorException if the version number could not be determined
   */
  @Override
  public Semver getVersion(ClassLoader classLoader) throws DependencyDetectorException {
    URL resourceUrl = classLoader.getResource(resourceName);
    if (resourceUrl == null) {
      throw new DependencyDetectorException(
          String.format(
              "Failed to determine %s version from manifest; resource not found: %s",
              getName(), resourceName));
    }
    try {
      // Swaps the resource path after the jar separator, so "jar:file:/x.jar!/org/a/B.class"
      // becomes "jar:file:/x.jar!/META-INF/MANIFEST.MF"; without "!/" + resourceName the URL is
      // left unchanged.
      URL manifestUrl = new URL(resourceUrl
          .toString()
          .replace("!/" + resourceName, "!/META-INF/MANIFEST.MF"));

      URLConnection connection = manifestUrl.openConnection();
      // Disabling caches keeps this read from reusing or leaving open a shared cached JarFile.
      connection.setUseCaches(false);
      try (InputStream is = connection.getInputStream()) {
        Manifest manifest = new Manifest(is);
        Attributes attributes = manifest.getMainAttributes();
        // Keys are tried in the given order and the first present one wins; a present but
        // unparseable value fails at once instead of falling through to later keys.
        for (String key : keys) {
          final String value = attributes.getValue(key);
          if (value != null) {
            try {
              return parseVersion(value);
            } catch (SemverException e) {
              throw new DependencyDetectorException(
                  String.format("Failed to determine %s version from manifest", getName()), e);
            }
          }
        }
      }
    } catch (IOException e) {
      // Covers a malformed URL, a missing manifest and read errors alike.
      throw new DependencyDetectorException(
          String.format("Failed to determine %s version from manifest", getName()), e);
    }
    // Reached only when none of the keys exists in the main attributes.
    throw new DependencyDetectorException(
        String.format(
            "Failed to determine %s version from manifest; manifest attributes not found: %s",
            getName(), Arrays.toString(keys)));
  }

  /**
   * Parses the dependencies version number string to a semver object
   *
   * @param text the string to parse
   * @return the semantic version
   */
  protected Semver parseVersion(String text) {
    // Overridable so subclasses can normalise unusual version text; LOOSE accepts short forms like
    // "2.1".
    return new Semver(text, Semver.SemverType.LOOSE);
  }

  /** @return debugging info for this detector */
  @SuppressWarnings("StringBufferReplaceableByString")
  @Override
  public String toString() {
    StringBuilder builder =
        new StringBuilder("Detector:  ")
            .append(getClass().getName())
            .append("\nResource:  ")
            .append(resourceName)
            .append("\nKeys:      ")
            .append(String.join(",", keys));
    return builder.toString();
  }
}
