/*
 * Maps a Maven artifact's semantic version onto the nearest Mockito level this code distinguishes.
 * The of method tests thresholds from newest to oldest and returns the constant for the first one
 * met. Some thresholds are literal versions and others are per-JDK minimums from
 * DefaultConfiguration.
 */
package com.zalviren.cover.commons.mocking;

import com.zalviren.cover.utils.DefaultConfiguration;
import com.vdurmont.semver4j.Semver;

public enum MockitoVersion {
    MOCKITO_VERSION_UNSUPPORTED,
    MOCKITO_1_9_5,
    MOCKITO_1_10_0,
    MOCKITO_2_1_0,
    MOCKITO_2_22_0,
    MOCKITO_3_0_0,
    MOCKITO_4_0_0,
    MOCKITO_4_1_0,
    MOCKITO_5_0_0;

    public static final MockitoVersion DEFAULT = MOCKITO_3_0_0;

    /**
     * Retrieves the Mockito version for a given Maven artifact
     * @param artifactVersion Maven artifact version
     * @return MockitoVersion value closest matching the provided version
     */
    public static MockitoVersion of(Semver artifactVersion) {
        // Checks run highest first, so moving a lower threshold above a higher one would hide the
        // higher one. For example, 5.3.1 meets this check and gets MOCKITO_5_0_0.
        if (artifactVersion.isGreaterThanOrEqualTo(new Semver("5.0.0", Semver.SemverType.LOOSE))) {
            return MOCKITO_5_0_0;
        }
        // The JDK 21 and JDK 17 minimums both map to MOCKITO_4_1_0.
        if (artifactVersion.isGreaterThanOrEqualTo(DefaultConfiguration.MOCKITO_MINIMUM_VERSION_FOR_JDK21)) {
            return MOCKITO_4_1_0;
        }
        if (artifactVersion.isGreaterThanOrEqualTo(DefaultConfiguration.MOCKITO_MINIMUM_VERSION_FOR_JDK17)) {
            return MOCKITO_4_1_0;
        }
        if (artifactVersion.isGreaterThanOrEqualTo(new Semver("4.0.0", Semver.SemverType.LOOSE))) {
            return MOCKITO_4_0_0;
        }
        if (artifactVersion.isGreaterThanOrEqualTo(new Semver("3.0.0", Semver.SemverType.LOOSE))) {
            return MOCKITO_3_0_0;
        }
        if (artifactVersion.isGreaterThanOrEqualTo(DefaultConfiguration.MOCKITO_MINIMUM_VERSION_FOR_JDK11)) {
            return MOCKITO_2_22_0;
        }
        if (artifactVersion.isGreaterThanOrEqualTo(new Semver("2.1.0", Semver.SemverType.LOOSE))) {
            return MOCKITO_2_1_0;
        }
        if (artifactVersion.isGreaterThanOrEqualTo(new Semver("1.10.0", Semver.SemverType.LOOSE))) {
            return MOCKITO_1_10_0;
        }
        if (artifactVersion.isGreaterThanOrEqualTo(DefaultConfiguration.MOCKITO_MINIMUM_VERSION_FOR_JDK8)) {
            return MOCKITO_1_9_5;
        }
        // Reached only when the version is below every threshold, including the JDK 8 minimum.
        return MOCKITO_VERSION_UNSUPPORTED;
    }
}
