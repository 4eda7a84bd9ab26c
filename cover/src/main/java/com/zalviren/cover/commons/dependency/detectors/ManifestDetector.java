/*
 * Reads a dependency's version from the main attributes of the manifest in the same jar that holds
 * a marker class resource. The marker's URL is turned into the manifest's URL, and the keys are
 * tried in order. The first value found goes through parseVersion, which subclasses override to
 * rewrite raw strings before the loose semver parse. Each failure along the way surfaces as a
 * DetectionException.
 */
package com.zalviren.cover.commons.dependency.detectors;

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
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ManifestDetector implements VersionDetector {
  static {
    LoggerFactory.getLogger(ManifestDetector.class);
  }

  private final DependencyType dependency;
  private final String resource;
  /**
   * Attribute names in order of preference; the first one present decides the version, even if
   * later keys also exist.
   */
  private final String[] keys;

  public ManifestDetector(DependencyType dependency, String resource, String... keys) {
    this.dependency = dependency;
    this.resource = resource;
    this.keys = keys;
    // Only checked when assertions are enabled; otherwise an empty array reaches detectVersion and
    // ends in the attributes-not-found error.
    assert keys.length > 0 : "Expected an array of at least 1 keys to check";
  }

  @Override
  public final String dependencyName() {
    return dependency.getName();
  }

  @Override
  public DependencyType dependency() {
    return dependency;
  }

  @Override
  public final boolean isPresent(ClassLoader loader) {
    // Presence means only that the marker resource is visible to the loader; the manifest may
    // still lack every key.
    return loader.getResource(resource) != null;
  }

  @Override
  public final Semver detectVersion(ClassLoader applicationClassLoader)
      throws DetectionException {
    URL url = applicationClassLoader.getResource(resource);
    if (url == null) {
      throw new DetectionException(
          String.format(
              "Failed to determine %s version from manifest; resource not found: %s",
              dependency.getName(), resource));
    }

    URL manifestUrl;
    try {
      // Swaps the marker path for the manifest path in the same jar, e.g.
      // jar:file:/lib/a.jar!/org/x/Y.class becomes jar:file:/lib/a.jar!/META-INF/MANIFEST.MF.
      manifestUrl =
          new URL(
              url.toString()
                  .replace("!/" + resource, "!/" + JarFile.MANIFEST_NAME));

      URLConnection connection = manifestUrl.openConnection();
      // Turns off caching for this connection so each detection reads the manifest from the jar
      // afresh.
      connection.setUseCaches(false);

      try (InputStream inputStream = connection.getInputStream()) {
        Manifest manifest = new Manifest(inputStream);

        Attributes attributes = manifest.getMainAttributes();
        for (String key : keys) {
          String version = attributes.getValue(key);
          if (version != null) {
            try {
              // A value that fails to parse ends detection at once; later keys are not tried.
              return parseVersion(version);
            } catch (SemverException ex) {
              throw new DetectionException(
                  String.format(
                      "Failed to determine %s version from manifest", dependency.getName()),
                  ex);
            }
          }
        }
      }
    } catch (IOException ex) {
      throw new DetectionException(
          String.format("Failed to determine %s version from manifest", dependency.getName()), ex);
    }

    // Reached when none of the keys has a value in the main attributes.
    throw new DetectionException(
        String.format(
            "Failed to determine %s version from manifest; manifest attributes not found: %s",
            dependency.getName(), Arrays.toString(keys)));
  }

  /**
   * Hook for subclasses, e.g. the Hamcrest detector turns 2.2.0.rc1 into 2.2-rc1 before handing it
   * to this loose parse.
   */
  protected Semver parseVersion(String rawVersion) {
    return new Semver(rawVersion, Semver.SemverType.LOOSE);
  }

  @Override
  public String toString() {
    return "Detector:  "
        + getClass().getName()
        + "\n"
        + "Resource:  "
        + resource
        + "\n"
        + "Keys:      "
        + String.join(",", keys);
  }
}
