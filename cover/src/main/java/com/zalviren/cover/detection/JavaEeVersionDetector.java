/*
 * Finds the Java EE or Jakarta EE API version on the selected classpath and turns it into the
 * JAKARTA_API fact. check asks the injected DependencyDetectors for both API detectors and runs
 * each through resolveOrEmpty, which turns a failed detection into an empty list. It keeps the
 * highest version found. The fact is marked absent when neither API is present and set to the
 * version when that version lies within the supported bounds. Otherwise it gets an
 * unsupported-version error message.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.dependency.detectors.VersionDetector;
import com.zalviren.cover.commons.dependency.detectors.DetectionException;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.message.environment.UnsupportedJavaEEVersionMessage;
import com.zalviren.cover.utils.VersionConstants;
import com.vdurmont.semver4j.Semver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Detects Java EE version from the classpath dependencies and sets an error message if the version
 * is not supported.
 */
public final class JavaEeVersionDetector extends DetectorBase {
    /**
     * Source of the Java EE and Jakarta EE API detectors that check uses.
     */
    private final DependencyDetectors dependencyResolver;

    public JavaEeVersionDetector(final DependencyDetectors dependencyResolver) {
        super(builder().produces(ConfigurationKeys.JAKARTA_API)
                .requires(CommonsFacts.SELECTED_CLASSPATH));
        this.dependencyResolver = dependencyResolver;
    }

    /**
     * Wraps one detection attempt so that a missing dependency gives an empty list and a found one
     * gives a single-element list, which lets check merge both results with addAll.
     */
    private static List<Dependency> resolveOrEmpty(
            final VersionDetector dependencyResolver, final Classpath projectClasspath) {
        try {
            return Collections.singletonList(dependencyResolver.detectDependency(projectClasspath));
        } catch (DetectionException ex) {
            return Collections.emptyList();
        }
    }

    @Override
    protected final void check(final Facts factContext, final ProgressListener progressListener) {
        final Classpath projectClasspath = CommonsFacts.SELECTED_CLASSPATH.find(factContext).get();

        final List<Dependency> javaEeDeps = new ArrayList<>();
        javaEeDeps.addAll(resolveOrEmpty(dependencyResolver.javaEeApi(), projectClasspath));
        javaEeDeps.addAll(resolveOrEmpty(dependencyResolver.jakartaEeApi(), projectClasspath));

        // With neither API on the classpath the fact is absent rather than in error.
        if (javaEeDeps.isEmpty()) {
            ConfigurationKeys.JAKARTA_API.markAbsent(factContext);
            return;
        }

        // Picks the highest of the one or two versions found, and get cannot fail because the list
        // is non-empty here. For example, finding Java EE 8.0.0 and Jakarta EE 9.0.0 together
        // yields 9.0.0.
        final Semver detectedJavaEEVersion =
                javaEeDeps.stream()
                        .max(Comparator.comparing(Dependency::getVersion))
                        .get()
                        .getVersion();

        // The upper bound is inclusive, so a version equal to the maximum moves on to the
        // lower-bound checks.
        if (detectedJavaEEVersion.isGreaterThan(VersionConstants.MAX_SUPPORTED_JAVA_EE_VERSION_INCLUSIVE)) {
            ConfigurationKeys.JAKARTA_API.setErrorMessage(
                    factContext,
                    new UnsupportedJavaEEVersionMessage(detectedJavaEEVersion));
            return;
        }

        // The version is accepted once it reaches either of the two minimums, so only the lower of
        // the two bounds decides the result.
        if (detectedJavaEEVersion.isGreaterThanOrEqualTo(
                VersionConstants.MIN_JAVA_EE_VERSION_SUPPORTING_JUNIT_JUPITER_5_12_2_OR_ABOVE_INCLUSIVE)
                || detectedJavaEEVersion.isGreaterThanOrEqualTo(
                VersionConstants.MIN_JAVA_EE_VERSION_SUPPORTING_JUNIT_JUPITER_5_12_1_OR_BELOW_INCLUSIVE)) {
            ConfigurationKeys.JAKARTA_API.set(factContext, detectedJavaEEVersion);
            return;
        }

        // Reached only when the version is below both minimums, and it gets the same
        // unsupported-version message as a version above the maximum.
        ConfigurationKeys.JAKARTA_API.setErrorMessage(
                factContext, new UnsupportedJavaEEVersionMessage(detectedJavaEEVersion));
    }
}
