/*
 * Finds mockito-core on the selected classpath and checks whether its version fits the range
 * supported for the selected Java version. It produces the detected Mockito framework fact and a
 * flag saying whether the mocking session can be used. When mocks are disabled, both facts are
 * absent. A version inside the range sets the framework fact, and a second range check computes
 * the session flag. A version outside the range, or a missing Mockito, sets an error that carries
 * a recommendation from recommendedDependencyFor and marks the session fact absent.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.dependency.detectors.DetectionException;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.config.SpringCompatibility;
import com.zalviren.cover.dependencyrules.SpringRuleUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.detector.DetectedDependencyVersionMessage;
import com.zalviren.cover.message.environment.DependencyIncompatibleWithJavaMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.messages.MessageTemplates;
import com.zalviren.cover.utils.VersionConstants;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import java.text.MessageFormat;
import java.util.Collections;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * Checks if detected mockito framework version is compatible with java runtime version used.
 */
public class MockitoCompatibilityChecker extends DetectorBase {
    private static final Logger logger = LoggerFactory.getLogger(MockitoCompatibilityChecker.class);

    /**
     * Produces two facts, and each branch of check that returns normally either sets both of them
     * or marks them absent.
     */
    public MockitoCompatibilityChecker() {
        super(builder()
                .produces(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK, CommonsFacts.DETECTED_MOCKITO_SESSION)
                .optionallyRequires(ConfigurationKeys.SPRING_BOOT)
                .requires(CommonsFacts.SELECTED_CLASSPATH,
                        ConfigurationKeys.SELECTED_JAVA_VERSION,
                        ConfigurationKeys.BUILD_SYSTEM_NAME,
                        ConfigurationKeys.MOCKS_ENABLED,
                        ConfigurationKeys.MOCK_CLASSES,
                        ConfigurationKeys.MOCK_STATIC_CLASSES,
                        CommonsFacts.DETECTED_ANDROID_MANIFEST,
                        CommonsFacts.SPECIFIED_STRICT_MODE));
    }

    /**
     * Maps the Java major version to the lowest supported Mockito version in four bands: 8 to 9,
     * 10 to 16, 17 to 20, and 21 and above. For example, Java 11 takes the JDK10 floor and Java 17
     * takes the JDK17 floor. Versions below 8 fail with an AssertionError.
     */
    @VisibleForTesting
    private static Semver minVersionFor(final JavaVersion javaVersion) {
        final int javaMajorVersion = javaVersion.majorVersion();
        if (javaMajorVersion < 8) {
            throw new AssertionError("unsupported Java version " + javaVersion);
        } else if (javaMajorVersion < 10) {
            return VersionConstants.MOCKITO_OLDEST_SUPPORTED_ON_JDK8_AND_ABOVE;
        } else if (javaMajorVersion < 17) {
            return VersionConstants.MOCKITO_OLDEST_SUPPORTED_ON_JDK10_AND_ABOVE;
        } else if (javaMajorVersion < 21) {
            return VersionConstants.MOCKITO_OLDEST_SUPPORTED_ON_JDK17_AND_ABOVE;
        } else {
            return VersionConstants.MOCKITO_OLDEST_SUPPORTED_ON_JDK21_AND_ABOVE;
        }
    }

    /**
     * The ceiling has only two bands, Java 8 to 10 and Java 11 and above. Its edges differ from
     * minVersionFor, so Java 10 gets the JDK10 floor but the JDK8 ceiling.
     */
    @VisibleForTesting
    private static Semver maxVersionFor(final JavaVersion javaVersion) {
        final int javaMajorVersion = javaVersion.majorVersion();
        if (javaMajorVersion < 8) {
            throw new AssertionError("unsupported Java version " + javaVersion);
        } else if (javaMajorVersion < 11) {
            return VersionConstants.MOCKITO_NEWEST_SUPPORTED_ON_JDK8_AND_10;
        } else {
            return VersionConstants.MOCKITO_NEWEST_SUPPORTED_ON_JDK11_AND_ABOVE;
        }
    }

    /**
     * Chooses the default recommended dependency by Java version, below 11 or from 11 on, and lets
     * SpringCompatibility.resolveVersion adjust it for the project. It then hands the result to
     * SpringRuleUtils.clampDependency with the floor and ceiling for that Java version.
     */
    private static Dependency recommendedDependencyFor(
            final Facts factContext, final JavaVersion javaVersion) {
        final int javaMajorVersion = javaVersion.majorVersion();
        final Dependency defaultDependency;
        if (javaMajorVersion < 8) {
            throw new AssertionError("unsupported Java version " + javaVersion);
        } else if (javaMajorVersion < 11) {
            defaultDependency = CommonsDefaults.MOCKITO_RECOMMENDED_DEPENDENCY_FOR_JDK8;
        } else {
            defaultDependency = CommonsDefaults.MOCKITO_RECOMMENDED_DEPENDENCY_FOR_JDK11_AND_ABOVE;
        }
        return SpringRuleUtils.clampDependency(
                SpringCompatibility.resolveVersion(factContext, defaultDependency),
                minVersionFor(javaVersion), maxVersionFor(javaVersion));
    }

    /**
     * Both bounds are inclusive. With a floor of 2.0.0 and a ceiling of 4.0.0, versions 2.0.0 and
     * 4.0.0 pass and 4.0.1 fails. A SemverException while reading or comparing the version counts
     * as out of range.
     */
    @VisibleForTesting
    private static boolean isWithinRange(final Dependency dependency,
                                         final Semver floor,
                                         final Semver ceiling) {
        try {
            final Semver version = dependency.getVersion();
            return version.isGreaterThanOrEqualTo(floor) && version.isLowerThanOrEqualTo(ceiling);
        } catch (SemverException ex) {
            dependency.getVersion();
            return false;
        }
    }

    @Override
    protected final void check(final Facts factContext, final ProgressListener progressListener) {
        // MOCKS_ENABLED is a required input, so get expects a value here.
        final boolean mocksEnabled = ConfigurationKeys.MOCKS_ENABLED.find(factContext).get();
        if (!mocksEnabled) {
            CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.markAbsent(factContext);
            CommonsFacts.DETECTED_MOCKITO_SESSION.markAbsent(factContext);
            return;
        }
        final BuildTool buildSystemName =
                ConfigurationKeys.BUILD_SYSTEM_NAME.find(factContext).get();
        final JavaVersion selectedJavaVersion =
                ConfigurationKeys.SELECTED_JAVA_VERSION.find(factContext).get();
        // Strict mode only goes into the incompatibility message and does not change which branch
        // is taken.
        final boolean isStrictMode = CommonsFacts.SPECIFIED_STRICT_MODE.isTrue(factContext);
        // The bounds are computed before detection because the range checks use them, and the
        // missing-dependency detail also uses minVersion.
        final Semver minVersion = minVersionFor(selectedJavaVersion);
        final Semver maxVersion = maxVersionFor(selectedJavaVersion);

        try {
            final Classpath projectClasspath = CommonsFacts.SELECTED_CLASSPATH.find(factContext).get();
            final Dependency dependency =
                    new DependencyDetectors().mockitoCore().detectDependency(projectClasspath);
            final boolean versionInRange = isWithinRange(dependency, minVersion, maxVersion);
            if (versionInRange) {
                // The mocking session uses its own lower bound together with the
                // java level specific upper bound.
                CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.set(factContext, dependency);
                // For example, on Java 11 a version inside the framework range but below the
                // session minimum leaves the framework fact set and the session flag false.
                CommonsFacts.DETECTED_MOCKITO_SESSION.set(factContext, isWithinRange(
                        dependency,
                        VersionConstants.MOCKITO_MIN_SUPPORTED_TO_USE_STATIC_SESSION,
                        maxVersion));
            } else {
                // The error message pairs the detected out-of-range dependency with the
                // recommended one, the Java version, the build tool and the strict-mode setting.
                CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.setError(
                        factContext,
                        new BaseException(new DependencyIncompatibleWithJavaMessage(
                                dependency,
                                recommendedDependencyFor(factContext, selectedJavaVersion),
                                selectedJavaVersion,
                                buildSystemName,
                                isStrictMode)));
                // The session flag is meaningless without a compatible framework, so it is marked
                // absent instead of false.
                CommonsFacts.DETECTED_MOCKITO_SESSION.markAbsent(factContext);
            }
            // Progress is reported for both in-range and out-of-range versions because a
            // dependency was found either way, and the missing case below reports nothing.
            progressListener.reportDone(
                    CommonsFacts.DETECTED_MOCKITO_FRAMEWORK, new DetectedDependencyVersionMessage(dependency));
        } catch (DetectionException ex) {
            // When mockito-core is not on the classpath, the error recommends the single
            // dependency from recommendedDependencyFor.
            final MissingDependencyMessage message = new MissingDependencyMessage(
                    buildSystemName,
                    Collections.singletonList(
                            recommendedDependencyFor(factContext, selectedJavaVersion)));
            // The detail depends on configured mocks. When MOCK_CLASSES and MOCK_STATIC_CLASSES
            // are both empty, the template is formatted with the minimum version for the Java
            // version. Otherwise the fixed with-mocks reason is used.
            CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.setError(factContext, new BaseException(
                    message
                            .withDetail(
                                    (ConfigurationKeys.MOCK_CLASSES.find(factContext).get().isEmpty()
                                            && ConfigurationKeys.MOCK_STATIC_CLASSES.find(factContext).get().isEmpty())
                                            ? MessageFormat.format(
                                            MessageTemplates.REASON_MODULES_MISSING_WITHOUT_MOCKS, minVersion)
                                            : MessageTemplates.REASON_MODULES_MISSING_WITH_MOCKS)));
            CommonsFacts.DETECTED_MOCKITO_SESSION.markAbsent(factContext);
        }
    }
}
