/*
 * Decides which Hamcrest dependency, if any, becomes the ASSERTION_FRAMEWORK_HAMCREST fact, based
 * on the Hamcrest 1 and Hamcrest 2 dependencies found, the selected testing framework and the
 * JUnit version. process first skips the fact when Spring tests are specified. When SPRING_WEB is
 * present, it runs framework-specific checks that record an error and stop at the first
 * unsupported or missing Hamcrest setup. Otherwise, or once those checks pass, it copies the
 * Hamcrest dependency that fits the framework or marks the result absent. The is...Selected
 * predicates classify the framework, and applyWhenPresent does the copying.
 */
package com.zalviren.cover.detector;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactProcessor;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.UnsupportedDependencyMessage;
import com.zalviren.cover.utils.VersionConstants;
import com.vdurmont.semver4j.Semver;

import java.util.Arrays;
import java.util.Collections;

/**
 * This checker combines the Hamcrest dependencies present in the project with the selected testing framework
 * to decide which Hamcrest dependency to use.
 */
public class TestingFrameworkDependencyChecker extends AbstractDetector {

    static {
        LoggerFactory.getLogger(TestingFrameworkDependencyChecker.class);
    }

    /**
     * Only the build tool and the selected framework are mandatory. The JUnit, Hamcrest and Spring
     * web facts are optional, so each read of them below is preceded by facts.has; the
     * Spring-tests flag is read through isTrue.
     */
    public TestingFrameworkDependencyChecker() {
        super(FactProcessor.builder()
            .produces(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST)
            .optionallyRequires(
                ConfigurationKeys.SPRING_WEB,
                ConfigurationKeys.TESTING_FRAMEWORK_JUNIT,
                ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1,
                ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2,
                CommonsFacts.SPECIFIED_SPRING_TESTS_ENABLED
            )
            .requires(
                ConfigurationKeys.BUILD_SYSTEM_NAME,
                CommonsFacts.SELECTED_TESTING_FRAMEWORK
            )
        );
    }

    /**
     * Mirrors source onto destination: a present dependency is copied, and a missing one leaves
     * destination explicitly absent rather than unset.
     */
    private static void applyWhenPresent(
        Facts facts,
        Fact<Dependency> source,
        Fact<Dependency> destination
    ) {
        if (facts.has(source)) {
            source.copyTo(facts, destination);
        } else {
            destination.setAbsent(facts);
        }
    }

    /**
     * Compares the dependency's version with minRequiredVersion inclusively, so a version equal to
     * the minimum passes. Callers must check that argument is present first, because get() is
     * called unguarded.
     */
    private static boolean isVersionAtLeast(
        final Facts facts,
        Fact<Dependency> argument,
        Semver minRequiredVersion
    ) {
        return argument.getValue(facts).get().getVersion().isGreaterThanOrEqualTo(minRequiredVersion);
    }

    /**
     * Plain equality with the selected framework; the JUnit dependency version plays no part.
     */
    private static boolean isJupiter5Selected(final Facts facts) {
        return Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5.equals(
            CommonsFacts.SELECTED_TESTING_FRAMEWORK.getValue(facts).get()
        );
    }

    /**
     * Legacy means the JUnit dependency is present at version 4.8.2 or lower and the 4.7-to-12
     * framework is selected. For example, 4.8.2 qualifies and 4.10 does not. Without the JUnit
     * fact this returns false.
     */
    private static boolean isLegacyJUnit4Selected(Facts facts) {
        if (
            facts.has(ConfigurationKeys.TESTING_FRAMEWORK_JUNIT)
            &&
            ConfigurationKeys.TESTING_FRAMEWORK_JUNIT
                .getValue(facts)
                .get()
                .getVersion()
                .isLowerThanOrEqualTo(new Semver("4.8.2"))
            &&
            Feature.TESTING_FRAMEWORK_JUNIT4_7_TO_12.equals(
                CommonsFacts.SELECTED_TESTING_FRAMEWORK.getValue(facts).get()
            )
        ) {
            return true;
        }
        return false;
    }

    /**
     * Modern means JUnit at 4.9 or higher with either JUnit 4 framework selected; for example,
     * 4.12 under the 4.13 framework qualifies. The LOOSE type lets "4.9" parse without a patch
     * number, which strict parsing would reject.
     */
    private static boolean isModernJUnit4Selected(Facts facts) {
        if (
            facts.has(ConfigurationKeys.TESTING_FRAMEWORK_JUNIT)
            &&
            ConfigurationKeys.TESTING_FRAMEWORK_JUNIT
                .getValue(facts)
                .get()
                .getVersion()
                .isGreaterThanOrEqualTo(new Semver("4.9", Semver.SemverType.LOOSE))
            &&
            Arrays
                .asList(
                    Feature.TESTING_FRAMEWORK_JUNIT4_7_TO_12,
                    Feature.TESTING_FRAMEWORK_JUNIT4_13
                )
                .contains(
                    CommonsFacts.SELECTED_TESTING_FRAMEWORK.getValue(facts).get()
                )
        ) {
            return true;
        }
        return false;
    }

    /**
     * Only the selected framework is checked, because TestNG needs no JUnit dependency fact.
     */
    private static boolean isTestNgSelected(final Facts facts) {
        return Feature.TESTING_FRAMEWORK_TESTNG.equals(
            CommonsFacts.SELECTED_TESTING_FRAMEWORK.getValue(facts).get()
        );
    }

    @Override
    protected final void process(Facts facts, AbstractDetector.ProgressListener progressListener) {
        // Read up front so that every error message below can name the build tool.
        final BuildTool buildSystem = ConfigurationKeys.BUILD_SYSTEM_NAME.getValue(facts).get();

        // If Spring testing is specified, skip the Hamcrest assertion framework
        if (CommonsFacts.SPECIFIED_SPRING_TESTS_ENABLED.isTrue(facts)) {
            // Skipping happens before any dependency is examined, so with Spring tests enabled
            // none of the errors below can be raised.
            ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST.skip(facts);
            return;
        }

        // The version and presence checks run only when SPRING_WEB is present. Without it, control
        // goes straight to the final mapping, which copies whichever Hamcrest dependency fits,
        // without checking versions.
        if (facts.has(ConfigurationKeys.SPRING_WEB)) {
            // Check the Hamcrest dependencies against JUnit Jupiter 5
            if (isJupiter5Selected(facts)) {
                // Each error below is set and followed by return, so at most one error is recorded
                // and the final mapping is skipped. For Jupiter, an old Hamcrest 2 fails even when
                // Hamcrest 1 is also present.
                if (
                    facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2)
                    &&
                    !isVersionAtLeast(facts, ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2, VersionConstants.HAMCREST2_MIN_REQUIRED)
                ) {
                    ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST.setError(
                        facts,
                        new UnsupportedDependencyMessage(
                            buildSystem,
                            ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2.getValue(facts).get(),
                            CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY
                        )
                    );
                    return;
                }
                // Hamcrest 1 with no Hamcrest 2 => report unsupported dependency
                if (facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1) && !facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2)) {
                    ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST.setError(
                        facts,
                        new UnsupportedDependencyMessage(
                            buildSystem,
                            ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1.getValue(facts).get(),
                            CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY
                        )
                    );
                    return;
                }
                // Getting past this check without an error means Hamcrest 2 is present at or above
                // its minimum, possibly alongside Hamcrest 1. The JUnit 4 and TestNG blocks below
                // then do not match, so the final mapping copies Hamcrest 2.
                if (!facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1) && !facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2)) {
                    ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST.setError(
                        facts,
                        new MissingDependencyMessage(buildSystem, Collections.singletonList(CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY))
                    );
                    return;
                }
            }

            // For modern JUnit 4, each version rule applies only when one Hamcrest is present on
            // its own. When both are present, none of these checks fires, and the final mapping
            // takes Hamcrest 2 without a version check.
            if (isModernJUnit4Selected(facts)) {
                // Only Hamcrest 2 present, but too old
                if (
                    !facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1)
                    &&
                    facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2)
                    &&
                    !isVersionAtLeast(facts, ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2, VersionConstants.HAMCREST2_MIN_REQUIRED)
                ) {
                    ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST.setError(
                        facts,
                        new UnsupportedDependencyMessage(
                            buildSystem,
                            ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2.getValue(facts).get(),
                            CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY
                        )
                    );
                    return;
                }
                // Only Hamcrest 1 present, but too old
                if (
                    facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1)
                    &&
                    !facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2)
                    &&
                    !isVersionAtLeast(facts, ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1, VersionConstants.HAMCREST1_MIN_REQUIRED)
                ) {
                    // A Hamcrest 1 below its minimum is answered with the Hamcrest 2
                    // recommendation, not a newer Hamcrest 1.
                    ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST.setError(
                        facts,
                        new UnsupportedDependencyMessage(
                            buildSystem,
                            ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1.getValue(facts).get(),
                            CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY
                        )
                    );
                    return;
                }
                if (
                    !facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1)
                    &&
                    !facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2)
                ) {
                    // With both missing, Hamcrest 2 is recommended, matching the preference the
                    // final mapping gives it for modern JUnit 4.
                    ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST.setError(
                        facts,
                        new MissingDependencyMessage(
                            buildSystem,
                            Collections.singletonList(CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY)
                        )
                    );
                    return;
                }
            }

            // Legacy JUnit 4 accepts only Hamcrest 1, so all three errors here recommend the
            // Hamcrest 1 dependency instead.
            if (isLegacyJUnit4Selected(facts)) {
                // Hamcrest 2 without Hamcrest 1 is not supported
                if (
                    !facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1)
                    &&
                    facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2)
                ) {
                    ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST.setError(
                        facts,
                        new UnsupportedDependencyMessage(
                            buildSystem,
                            ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2.getValue(facts).get(),
                            CommonsDefaults.HAMCREST1_RECOMMENDED_DEPENDENCY
                        )
                    );
                    return;
                }
                // Hamcrest 1 must be exactly the legacy version
                if (
                    facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1)
                    &&
                    !ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1.getValue(facts).get().getVersion().equals(VersionConstants.HAMCREST1_LEGACY_VERSION)
                ) {
                    // This check also runs when Hamcrest 2 is present alongside Hamcrest 1. With
                    // the exact legacy Hamcrest 1, that pair passes, and the final mapping copies
                    // Hamcrest 1 and ignores Hamcrest 2.
                    ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST.setError(
                        facts,
                        new UnsupportedDependencyMessage(
                            buildSystem,
                            ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1.getValue(facts).get(),
                            CommonsDefaults.HAMCREST1_RECOMMENDED_DEPENDENCY
                        )
                    );
                    return;
                }
                if (
                    !facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1)
                    &&
                    !facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2)
                ) {
                    ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST.setError(
                        facts,
                        new MissingDependencyMessage(
                            buildSystem,
                            Collections.singletonList(CommonsDefaults.HAMCREST1_RECOMMENDED_DEPENDENCY)
                        )
                    );
                    return;
                }
            }

            // TestNG has its own minimum and recommended dependency. As with Jupiter, an old
            // Hamcrest 2 fails even when Hamcrest 1 is present.
            if (isTestNgSelected(facts)) {
                // Hamcrest 2 present, but too old for TestNG
                if (
                    facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2)
                    &&
                    !isVersionAtLeast(facts, ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2, VersionConstants.HAMCREST2_MIN_FOR_TESTNG_REQUIRED)
                ) {
                    ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST.setError(
                        facts,
                        new UnsupportedDependencyMessage(
                            buildSystem,
                            ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2.getValue(facts).get(),
                            CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY_FOR_TESTNG
                        )
                    );
                    return;
                }
                // Hamcrest 1, not allowed for testNG
                if (
                    facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1)
                    &&
                    !facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2)
                ) {
                    ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST.setError(
                        facts,
                        new UnsupportedDependencyMessage(
                            buildSystem,
                            ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1.getValue(facts).get(),
                            CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY_FOR_TESTNG
                        )
                    );
                    return;
                }
                if (
                    !facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1)
                    &&
                    !facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2)
                ) {
                    ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST.setError(
                        facts,
                        new MissingDependencyMessage(
                            buildSystem,
                            Collections.singletonList(CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY_FOR_TESTNG)
                        )
                    );
                    return;
                }
            }
        }

        // Jupiter and TestNG draw only on Hamcrest 2, so without SPRING_WEB a project with only
        // Hamcrest 1 ends up with an absent result here.
        if (isJupiter5Selected(facts) || isTestNgSelected(facts)) {
            applyWhenPresent(facts, ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2, ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST);
        } else if (isModernJUnit4Selected(facts)) {
            // Modern JUnit 4 prefers Hamcrest 2 and falls back to Hamcrest 1; with neither
            // present, applyWhenPresent marks the result absent.
            if (facts.has(ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2)) {
                applyWhenPresent(facts, ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2, ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST);
            } else {
                applyWhenPresent(facts, ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1, ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST);
            }
        } else if (isLegacyJUnit4Selected(facts)) {
            // Legacy JUnit 4 uses Hamcrest 1 only, so the result is absent if just Hamcrest 2
            // exists.
            applyWhenPresent(facts, ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1, ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST);
        } else {
            // Java assertions are disabled by default. In that case this branch leaves the
            // produced fact absent.
            ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST.setAbsent(facts);
            // This branch is also reached when a JUnit 4 framework is selected but the JUnit fact
            // is missing, since both JUnit 4 predicates then return false. With assertions
            // enabled, this line throws AssertionError.
            assert false : "unrecognized testing framework";
        }
    }

}
