/*
 * Infers a Hamcrest 1.x version from which marker class files the loader can find, without reading
 * any version metadata. getVersion probes the markers from newest to oldest and returns on the
 * first hit, while isPresent only reports whether getVersion succeeded. A loader carrying the
 * Hamcrest 2.0 marker is rejected, so Hamcrest 2 is not reported as 1.x.
 */
package com.zalviren.cover.commons.dependency.detector;

import com.zalviren.cover.commons.dependency.DependencyType;
import com.vdurmont.semver4j.Semver;

public class Hamcrest1DependencyDetector implements DependencyDetector {

  /** Indicator resource of Hamcrest 2.0. */
  public static final String HAMCREST_2_0_INDICATOR = "org/hamcrest/io/FileMatchers.class";

  /**
   * The markers are probed in descending order, so a loader holding several of them, for example
   * both Condition and Matcher, reports 1.3.
   */
  private static final String HAMCREST_1_3_INDICATOR = "org/hamcrest/Condition.class";
  private static final String HAMCREST_1_2_INDICATOR = "org/hamcrest/FeatureMatcher.class";
  private static final String HAMCREST_1_1_INDICATOR = "org/hamcrest/CoreMatchers.class";
  private static final String HAMCREST_1_0_INDICATOR = "org/hamcrest/Matcher.class";

  @Override
  public String getName() {
    return DependencyType.HAMCREST_CORE.getName();
  }

  @Override
  public DependencyType getDependencyType() {
    return DependencyType.HAMCREST_CORE;
  }

  @Override
  public boolean isPresent(ClassLoader classLoader) {
    try {
      // This calls the public getVersion, which probes through the private two-argument isPresent
      // overload, so there is no recursion.
      getVersion(classLoader);
      return true;
    } catch (DependencyDetectorException e) {
      return false;
    }
  }

  /**
   * Resolution is done by checking presence of marker class files from higher versions down to
   * lowest (1.0). If the Hamcrest 2.0 marker is present, or no marker is found at all, an
   * exception is thrown.
   *
   * @inheritDoc
   */
  @Override
  public Semver getVersion(ClassLoader classLoader) throws DependencyDetectorException {
    // Checked before the 1.x markers, so the 2.0 marker causes a failure even when 1.x markers are
    // also found.
    if (isPresent(classLoader, HAMCREST_2_0_INDICATOR)) {
      throw new DependencyDetectorException(
          String.format(
              "Failed to determine Hamcrest 1 version; found resource: " + "%s",
              HAMCREST_2_0_INDICATOR));
    } else if (isPresent(classLoader, HAMCREST_1_3_INDICATOR)) {
      return new Semver("1.3", Semver.SemverType.LOOSE);
    } else if (isPresent(classLoader, HAMCREST_1_2_INDICATOR)) {
      return new Semver("1.2", Semver.SemverType.LOOSE);
    } else if (isPresent(classLoader, HAMCREST_1_1_INDICATOR)) {
      return new Semver("1.1", Semver.SemverType.LOOSE);
    } else if (isPresent(classLoader, HAMCREST_1_0_INDICATOR)) {
      return new Semver("1.0", Semver.SemverType.LOOSE);
    } else {
      throw new DependencyDetectorException(
          "Failed to determine Hamcrest 1 version; no indicator found");
    }
  }

  private boolean isPresent(ClassLoader classLoader, String resource) {
    // Looks up the class file as a resource without loading the class, so its static initialisers
    // do not run.
    return classLoader.getResource(resource) != null;
  }

  @Override
  public String toString() {
    return "Detector:  " + this.getClass().getName();
  }
}
