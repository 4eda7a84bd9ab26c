/*
 * Decides RECOMMENDED_SPRING_BOOT from the detected Spring Boot version and the selected Java
 * version. Without Spring the fact is disposed. A failed Boot detection is copied, and an
 * undetected one is marked not detected. A detected version is clamped against a maximum chosen by
 * Java range, and any change fails the fact with a Java-incompatibility message. Otherwise
 * SpringRuleUtils.applyVersions runs against any related recommended dependency, and the fact
 * succeeds with the detected Boot dependency unless that throws.
 */
package com.zalviren.cover.dependencyrules;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactRule;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.config.DependencyDetector;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.DependencyIncompatibleWithJavaMessage;
import com.zalviren.cover.utils.VersionConstants;
import com.vdurmont.semver4j.Semver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class SpringBootVersionRule extends RecommendationRule {
    public SpringBootVersionRule() {
        super(FactRule.builder()
                .produces(ConfigurationKeys.RECOMMENDED_SPRING_BOOT)
                .uses(ConfigurationKeys.SPRING_BOOT, ConfigurationKeys.RECOMMENDED_SPRING_CORE)
                .requires(ConfigurationKeys.SELECTED_JAVA_VERSION, ConfigurationKeys.BUILD_SYSTEM_NAME));
    }

    @Override
    protected final void check(final Facts context, final Reporter reporter) {
        if (!SpringRuleUtils.isSpringSatisfied(context)) {
            ConfigurationKeys.RECOMMENDED_SPRING_BOOT.dispose(context);
        } else if (context.isFailed(ConfigurationKeys.SPRING_BOOT)) {
            final Throwable error = ConfigurationKeys.SPRING_BOOT.getError(context).get();
            ConfigurationKeys.RECOMMENDED_SPRING_BOOT.failWithError(context, error);
        } else if (!context.isSatisfied(ConfigurationKeys.SPRING_BOOT)) {
            // Neither failed nor satisfied means Boot is absent, which is recorded as not detected
            // rather than as an error.
            ConfigurationKeys.RECOMMENDED_SPRING_BOOT.markNotDetected(context);
        } else {
            final Semver detectedVersion = ConfigurationKeys.SPRING_BOOT.getValue(context).get();
            // detectedVersion is valid at this point
            final JavaVersion selectedVersion = ConfigurationKeys.SELECTED_JAVA_VERSION.getValue(context).get();
            // Ranges are tried in ascending order, and a version none of the four helpers accepts
            // falls back to MAX_BOOT_VERSION. Example: Java 13 fails java8or10, passes java11to16
            // and takes MAX_BOOT_VERSION_JAVA_11_TO_16.
            final Semver maxVersion = java8or10(selectedVersion)
                ? VersionConstants.MAX_BOOT_VERSION_JAVA_8_TO_10
                : java11to16(selectedVersion)
                    ? VersionConstants.MAX_BOOT_VERSION_JAVA_11_TO_16
                    : java17to19(selectedVersion)
                        ? VersionConstants.MAX_BOOT_VERSION_JAVA_17_TO_19
                        : java20to21(selectedVersion)
                            ? VersionConstants.MAX_BOOT_VERSION_JAVA_20_TO_21
                            : VersionConstants.MAX_BOOT_VERSION;
            final Semver recommendedVersion = SpringRuleUtils.clampVersion(detectedVersion, maxVersion, VersionConstants.MAX_BOOT_VERSION);

            // Comparison uses equals, so a clamped version above the detected one is reported the
            // same way as one below it.
            if (!recommendedVersion.equals(detectedVersion)) {
                ConfigurationKeys.RECOMMENDED_SPRING_BOOT.failWithMessage(context,
                    new DependencyIncompatibleWithJavaMessage(DependencyDetector.BOOT.createDependency(detectedVersion),
                        DependencyDetector.BOOT.createDependency(recommendedVersion), selectedVersion,
                        ConfigurationKeys.BUILD_SYSTEM_NAME.getValue(context).get(), false));
            } else {
                // Same cross-check as in the test-autoconfigure rule, keyed by spring-boot. A
                // BaseException from applyVersions fails the fact and skips the success below.
                final Optional<Dependency> optional = SpringRuleUtils.findRecommendedDependency(context);
                if (optional.isPresent()) {
                    try {
                        final Dependency dep = optional.get();
                        final Map<String, Semver> recommendations = new LinkedHashMap<>();
                        recommendations.put(dep.getArtifactId(), dep.getVersion());
                        // If the related dependency's artifact id is also spring-boot, this put
                        // replaces its entry, leaving one entry.
                        recommendations.put("spring-boot", detectedVersion);
                        SpringRuleUtils.applyVersions(recommendations, "spring-boot");
                    } catch (BaseException e) {
                        ConfigurationKeys.RECOMMENDED_SPRING_BOOT.failWithError(context, e);
                        return;
                    }
                }
                // SPRING_BOOT is read again; here its value equals the recommendation, since the
                // clamp left it unchanged.
                ConfigurationKeys.RECOMMENDED_SPRING_BOOT.succeed(context,
                    DependencyDetector.BOOT.createDependency(ConfigurationKeys.SPRING_BOOT.getValue(context).get()));
            }
        }
    }

    private static boolean java8or10(final JavaVersion javaVersion) {
        return javaVersion.isBetween("8", "10");
    }

    private static boolean java11to16(final JavaVersion javaVersion) {
        return javaVersion.isBetween("11", "16");
    }

    private static boolean java17to19(final JavaVersion javaVersion) {
        return javaVersion.isBetween("17", "19");
    }

    private static boolean java20to21(final JavaVersion javaVersion) {
        return javaVersion.isBetween("20", "21");
    }
}
