/*
 * Decides RECOMMENDED_SPRING_BOOT_TEST_AUTOCONFIGURE behind the same Spring gating as the webflux
 * rule, minus the Jackson check. A not-detected autoconfigure dependency becomes a
 * missing-dependency recommendation at the recommended Boot version, while other detection
 * failures are copied onto the produced fact. A detected version below the clamped recommendation
 * fails with an incompatibility message, and a BaseException from SpringRuleUtils.applyVersions
 * fails the fact with that exception. Otherwise the fact succeeds with the detected dependency.
 * When gated out, it is disposed.
 */
package com.zalviren.cover.dependencyrules;

import com.zalviren.analysis.AnalysisBackend;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactRule;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.config.DependencyDetector;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.SpringCoreIncompatibleMessage;
import com.zalviren.cover.utils.VersionConstants;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class SpringBootTestRule extends RecommendationRule {
    public SpringBootTestRule() {
        super(FactRule.builder()
                .produces(ConfigurationKeys.RECOMMENDED_SPRING_BOOT_TEST_AUTOCONFIGURE)
                .uses(ConfigurationKeys.SPRING_BOOT_TEST_AUTOCONFIGURE, ConfigurationKeys.RECOMMENDED_SPRING_BOOT, ConfigurationKeys.RECOMMENDED_SPRING_CORE, CommonsFacts.SPECIFIED_SPRING_TESTS_ENABLED)
                .requires(ConfigurationKeys.BUILD_SYSTEM_NAME, ConfigurationKeys.USER_CODE_INFORMATION));
    }

    /**
     * Fails the produced fact with a missing-dependency message that names the build system and
     * lists a single autoconfigure dependency at the given version.
     */
    private static void addMissingDependency(final Facts context, final Semver version) {
        final BaseMessage message = new MissingDependencyMessage(ConfigurationKeys.BUILD_SYSTEM_NAME.getValue(context).get(),
            Collections.singletonList(DependencyDetector.BOOT_TEST_AUTOCONFIGURE.createDependency(version)));
        ConfigurationKeys.RECOMMENDED_SPRING_BOOT_TEST_AUTOCONFIGURE.failWithMessage(context, message);
    }

    @Override
    protected final void check(final Facts context, final Reporter reporter) {
        final AnalysisBackend analysisBackend = ConfigurationKeys.USER_CODE_INFORMATION.getValue(context).get();
        // An absent recommended Boot dependency fails the version test and sends the rule to the
        // dispose branch.
        if (SpringRuleUtils.isSpringSatisfied(context)
                && SpringRuleUtils.isSpringBootSatisfied(context)
                && SpringRuleUtils.bootRecommendedDependency(context).map(
                        d -> d.getVersion().isGreaterThanOrEqualTo(VersionConstants.MIN_SUPPORTED_BOOT_VERSION)).orElse(false)
                && !CommonsFacts.SPECIFIED_SPRING_TESTS_ENABLED.isFalse(context)
                && analysisBackend.usesSpring()) {
            // Looked up again after the gate; the gate's version test already required it, so the
            // get() calls below do not throw.
            final Optional<Dependency> recommendedBootDependency = SpringRuleUtils.bootRecommendedDependency(context);
            if (context.isFailed(ConfigurationKeys.SPRING_BOOT_TEST_AUTOCONFIGURE)) {
                // detected version is not valid
                final Optional<BaseMessage> message = ConfigurationKeys.SPRING_BOOT_TEST_AUTOCONFIGURE.getError(context)
                    .filter(e -> e instanceof BaseException)
                    .map(e -> (BaseException)e).map(BaseException::getBaseMessage);
                // A non-BaseException error leaves message empty and so takes the copy branch.
                // Only a FactNotDetectedMessage failure becomes a missing-dependency
                // recommendation.
                if (message.isPresent() && message.get() instanceof FactNotDetectedMessage && recommendedBootDependency.isPresent()) {
                    addMissingDependency(context, recommendedBootDependency.get().getVersion());
                    return;
                } else {
                    // Other failures are copied unchanged onto the produced fact.
                    ConfigurationKeys.RECOMMENDED_SPRING_BOOT_TEST_AUTOCONFIGURE.failWithError(context,
                        ConfigurationKeys.SPRING_BOOT_TEST_AUTOCONFIGURE.getError(context).get());
                    return;
                }
            } else if (!context.isSatisfied(ConfigurationKeys.SPRING_BOOT_TEST_AUTOCONFIGURE)) {
                // spring-boot-test dependency not present
                addMissingDependency(context, recommendedBootDependency.get().getVersion());
                return;
            }
            // Reached only when the detection is satisfied, so get() has a value.
            final Semver detectedVersion = ConfigurationKeys.SPRING_BOOT_TEST_AUTOCONFIGURE.getValue(context).get();
            if (recommendedBootDependency.isPresent()) {
                final Semver recommendedVersion = SpringRuleUtils.clampVersion(detectedVersion, recommendedBootDependency.get().getVersion(), VersionConstants.MAX_BOOT_VERSION);
                // Only a detected version lower than the recommendation fails; an equal or higher
                // one goes on to the cross-check below.
                if (detectedVersion.isLowerThan(recommendedVersion)) {
                    // The message pairs the recommended Boot dependency with the detected and the
                    // recommended autoconfigure dependencies.
                    ConfigurationKeys.RECOMMENDED_SPRING_BOOT_TEST_AUTOCONFIGURE.failWithMessage(context,
                        new SpringCoreIncompatibleMessage(recommendedBootDependency.get(),
                            DependencyDetector.BOOT_TEST_AUTOCONFIGURE.createDependency(detectedVersion),
                            DependencyDetector.BOOT_TEST_AUTOCONFIGURE.createDependency(recommendedVersion)));
                    return;
                }
                // When a related recommended dependency exists, applyVersions gets its version and
                // the detected version keyed by artifact id. The LinkedHashMap keeps insertion
                // order, so the related dependency's entry comes first.
                final Optional<Dependency> optional = SpringRuleUtils.findRecommendedDependency(context);
                if (optional.isPresent()) {
                    try {
                        final Dependency dep = optional.get();
                        final Map<String, Semver> recommendations = new LinkedHashMap<>();
                        recommendations.put(dep.getArtifactId(), dep.getVersion());
                        // If the related dependency's artifact id is also spring-boot-test, this
                        // put replaces its entry, leaving one entry.
                        recommendations.put("spring-boot-test", detectedVersion);
                        SpringRuleUtils.applyVersions(recommendations, "spring-boot-test");
                    } catch (BaseException e) {
                        // A BaseException from applyVersions fails the fact and skips the success
                        // below.
                        ConfigurationKeys.RECOMMENDED_SPRING_BOOT_TEST_AUTOCONFIGURE.failWithError(context, e);
                        return;
                    }
                }
            }
            // The produced dependency carries the detected version, not the clamped
            // recommendation.
            ConfigurationKeys.RECOMMENDED_SPRING_BOOT_TEST_AUTOCONFIGURE.succeed(context,
                    DependencyDetector.BOOT_TEST_AUTOCONFIGURE.createDependency(ConfigurationKeys.SPRING_BOOT_TEST_AUTOCONFIGURE.getValue(context).get()));
        } else {
            ConfigurationKeys.RECOMMENDED_SPRING_BOOT_TEST_AUTOCONFIGURE.dispose(context);
        }
    }
}
