package com.zalviren.cover.commons.dependency.detectors;

import com.zalviren.cover.commons.dependency.DependencyType;
import com.vdurmont.semver4j.Semver;

public final class HamcrestOneDetector implements VersionDetector {
  public HamcrestOneDetector() {}

  @Override
  public String dependencyName() {
    return DependencyType.HAMCREST_CORE.getName();
  }

  @Override
  public DependencyType dependency() {
    return DependencyType.HAMCREST_CORE;
  }

  @Override
  public boolean isPresent(ClassLoader loader) {
    // Presence means full detection succeeds, so a classpath holding Hamcrest 2 reports not
    // present.
    try {
      detectVersion(loader);
      return true;
    } catch (DetectionException ignored) {
      return false;
    }
  }

  /**
   * Hamcrest 1 offers no usable version metadata, so the version is inferred from which classes
   * are present. Finding the Hamcrest 2 resource `org/hamcrest/io/FileMatchers.class` is treated
   * as a failure.
   */
  @Override
  public Semver detectVersion(ClassLoader classLoader) throws DetectionException {
    // Checks run newest to oldest, since each later release still contains the earlier marker
    // classes; reversed, every release would be reported as 1.0.
    if (hasResource(classLoader, "org/hamcrest/io/FileMatchers.class")) {
      throw new DetectionException(
          String.format(
              "Failed to determine Hamcrest 1 version; found resource: %s",
              "org/hamcrest/io/FileMatchers.class"));
    }
    if (hasResource(classLoader, "org/hamcrest/Condition.class")) {
      // Condition only available from 1.3 onwards
      return new Semver("1.3", Semver.SemverType.LOOSE);
    }
    if (hasResource(classLoader, "org/hamcrest/FeatureMatcher.class")) {
      // FeatureMatcher only available from 1.2 onwards
      return new Semver("1.2", Semver.SemverType.LOOSE);
    }
    if (hasResource(classLoader, "org/hamcrest/CoreMatchers.class")) {
      // CoreMatchers only available from 1.1 onwards
      return new Semver("1.1", Semver.SemverType.LOOSE);
    }
    if (hasResource(classLoader, "org/hamcrest/Matcher.class")) {
      // Matcher only available from 1.0 onwards
      return new Semver("1.0", Semver.SemverType.LOOSE);
    }
    // Reached when not even Matcher is found.
    throw new DetectionException("Failed to determine Hamcrest 1 version; no indicator found");
  }

  /**
   * getResource only looks for the file; the class is neither loaded nor initialised.
   */
  private static boolean hasResource(ClassLoader loader, String name) {
    return loader.getResource(name) != null;
  }

  @Override
  public String toString() {
    return "Detector:  " + getClass().getName();
  }
}
