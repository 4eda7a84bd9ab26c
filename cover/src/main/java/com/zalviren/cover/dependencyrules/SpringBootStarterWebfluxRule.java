/*
 * Decides the RECOMMENDED_SPRING_BOOT_STARTER_WEBFLUX fact instead of reporting directly. It fails
 * the fact with a missing-dependency message when six conditions all hold: Spring and Spring Boot
 * are satisfied, the recommended Boot version reaches the minimum supported, Jackson databind is
 * not satisfied, Spring tests are not set to false, and the analysed code uses Spring. In every
 * other case the fact is disposed. The suggested starter is versioned from
 * SpringRuleUtils.bootRecommendedDependency.
 */
package com.zalviren.cover.dependencyrules;

import com.zalviren.analysis.AnalysisBackend;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactRule;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.utils.VersionConstants;

import java.util.Collections;
import java.util.Optional;

public final class SpringBootStarterWebfluxRule extends RecommendationRule {
    public SpringBootStarterWebfluxRule() {
        super(FactRule.builder()
                .produces(ConfigurationKeys.RECOMMENDED_SPRING_BOOT_STARTER_WEBFLUX)
                .uses(ConfigurationKeys.JACKSON_DATABIND, ConfigurationKeys.RECOMMENDED_SPRING_BOOT, CommonsFacts.SPECIFIED_SPRING_TESTS_ENABLED)
                .requires(ConfigurationKeys.BUILD_SYSTEM_NAME, ConfigurationKeys.USER_CODE_INFORMATION));
    }

    @Override
    @SuppressWarnings({"checkstyle:NeedBraces", "checkstyle:NestedIfDepth"})
    protected final void check(final Facts context, final Reporter reporter) {
        // USER_CODE_INFORMATION is a required fact; get() throws if it holds no value.
        final AnalysisBackend analysisBackend = ConfigurationKeys.USER_CODE_INFORMATION.getValue(context).get();
        if (SpringRuleUtils.isSpringSatisfied(context)
                && SpringRuleUtils.isSpringBootSatisfied(context)
                && SpringRuleUtils.bootRecommendedDependency(context).map(
                        d -> d.getVersion().isGreaterThanOrEqualTo(VersionConstants.MIN_SUPPORTED_BOOT_VERSION)).orElse(false)
                && !SpringRuleUtils.isFactSatisfied(context, ConfigurationKeys.JACKSON_DATABIND)
                && !CommonsFacts.SPECIFIED_SPRING_TESTS_ENABLED.isFalse(context)
                && analysisBackend.usesSpring()) {
            final Optional<Dependency> recommendedBootDependency = SpringRuleUtils.bootRecommendedDependency(context);
            // The gate above already required a recommended Boot dependency, so get() has a value
            // here; the starter is made with that same Boot version.
            final BaseMessage message = new MissingDependencyMessage(ConfigurationKeys.BUILD_SYSTEM_NAME.getValue(context).get(),
                    Collections.singletonList(DependencyType.SPRING_BOOT_STARTER_WEBFLUX.makeDependency(recommendedBootDependency.get().getVersion())));
            ConfigurationKeys.RECOMMENDED_SPRING_BOOT_STARTER_WEBFLUX.failWithMessage(context, message);
        } else {
            // Any unmet condition disposes the produced fact instead of failing it, so no
            // missing-starter recommendation results.
            ConfigurationKeys.RECOMMENDED_SPRING_BOOT_STARTER_WEBFLUX.dispose(context);
        }
    }
}
