/*
 * Picks vintage engine and JUnit 4 versions to pair with a given Jupiter version.
 */
package com.zalviren.cover.commons.dependency.detector;

import com.vdurmont.semver4j.Semver;

public class JUnitVintageEngineVersionComputation {

  private static final Semver JUNIT_JUPITER_5_1 = new Semver("5.1.0-M1", Semver.SemverType.LOOSE);
  private static final Semver JUNIT_JUPITER_5_6_3 = new Semver("5.6.3", Semver.SemverType.LOOSE);
  private static final Semver JUNIT_4_11 = new Semver("4.11", Semver.SemverType.LOOSE);
  private static final Semver JUNIT_4_13 = new Semver("4.13", Semver.SemverType.LOOSE);

  public static Semver chooseJUnitVintageVersion(Semver jupiterVersion) {
    if (jupiterVersion.isLowerThan(JUNIT_JUPITER_5_1)) {
      final String junitVersion = jupiterVersion.toString();
      // Rewrites the first "5.0", so Jupiter 5.0.2 maps to vintage 4.12.2; from 5.1.0-M1 on,
      // vintage shares the Jupiter number.
      final String vintageVersion = junitVersion.replaceFirst("5.0", "4.12");
      return new Semver(vintageVersion);
    }

    return jupiterVersion;
  }

  public static Semver chooseJUnit4VersionForVintage(
      Semver junit4Version, Semver jupiterVersion) {
    // JUnit 4.11 or older is raised to 4.13, and a version above 4.13 drops to 4.13 while Jupiter
    // is below 5.6.3, e.g. 4.13.1 with 5.5.0.
    if (junit4Version.isLowerThanOrEqualTo(JUNIT_4_11)) {
      return JUNIT_4_13;
    }
    if (junit4Version.isGreaterThan(JUNIT_4_13)
        && jupiterVersion.isLowerThan(JUNIT_JUPITER_5_6_3)) {
      return JUNIT_4_13;
    }
    return junit4Version;
  }
}
