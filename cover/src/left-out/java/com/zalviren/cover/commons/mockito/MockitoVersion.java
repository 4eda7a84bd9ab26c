/*
 * Maps a parsed Mockito version to one of this enum's baselines. It tests thresholds from the
 * highest down and returns the first one the version reaches, falling back to
 * MOCKITO_VERSION_UNSUPPORTED.
 */
package com.zalviren.cover.commons.mockito;

import com.zalviren.cover.utils.CoverConstants;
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

    /**
     * A fixed choice that of does not consult; it equals MOCKITO_3_0_0 rather than the newest
     * constant.
     */
    public static final MockitoVersion DEFAULT = MOCKITO_3_0_0;

    /** Produce most relevant MockitoVersion for a given version.
     *
     * @param mockitoVersion The product mockito version
     * @return MockitoVersion
     */
    public static MockitoVersion of(Semver mockitoVersion) {
        // The argument is dereferenced here, so it must not be null. Thresholds run newest first,
        // so 5.2.0 stops at this branch even though it also satisfies every lower check.
        if (mockitoVersion.isGreaterThanOrEqualTo(new Semver("5.0.0", Semver.SemverType.LOOSE))) {
            return MOCKITO_5_0_0;
        } else if (mockitoVersion.isGreaterThanOrEqualTo(CoverConstants.MOCKITO41X_VERSION)) {
            return MOCKITO_4_1_0;
        } else if (mockitoVersion.isGreaterThanOrEqualTo(CoverConstants.MOCKITO410_VERSION)) {
            return MOCKITO_4_1_0;
        } else if (mockitoVersion.isGreaterThanOrEqualTo(new Semver("4.0.0", Semver.SemverType.LOOSE))) {
            return MOCKITO_4_0_0;
        } else if (mockitoVersion.isGreaterThanOrEqualTo(new Semver("3.0.0", Semver.SemverType.LOOSE))) {
            return MOCKITO_3_0_0;
        } else if (mockitoVersion.isGreaterThanOrEqualTo(CoverConstants.MOCKITO222_VERSION)) {
            return MOCKITO_2_22_0;
        } else if (mockitoVersion.isGreaterThanOrEqualTo(new Semver("2.1.0", Semver.SemverType.LOOSE))) {
            return MOCKITO_2_1_0;
        } else if (mockitoVersion.isGreaterThanOrEqualTo(new Semver("1.10.0", Semver.SemverType.LOOSE))) {
            return MOCKITO_1_10_0;
        } else if (mockitoVersion.isGreaterThanOrEqualTo(CoverConstants.MOCKITO95_VERSION)) {
            return MOCKITO_1_9_5;
        }
        // Reached only when the version is below every threshold above, including both 1.10.0 and
        // CoverConstants.MOCKITO95_VERSION.
        return MOCKITO_VERSION_UNSUPPORTED;
    }
}
