/*
 * Warns when the JUnit Jupiter engine fact has failed but the project is on Jupiter, either
 * because Jupiter 5 is the selected testing framework or because the Jupiter API fact is
 * satisfied. The warning carries the engine fact's progress message and failure message.
 */
package com.zalviren.cover.dependencyrules;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactRule;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.exception.BaseException;

public final class JunitJupiterRule extends RecommendationRule {
    public JunitJupiterRule() {
        super(FactRule.builder()
                .requires(CommonsFacts.SELECTED_TESTING_FRAMEWORK)
                .uses(ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_API)
                .requiresFailed(ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE));
    }

    @Override
    protected final void check(final Facts context, final Reporter reporter) {
        final Feature testingFramework = CommonsFacts.SELECTED_TESTING_FRAMEWORK.getValue(context).get();
        // Returns only when both tests hold. For example, a project with another framework
        // selected and no satisfied Jupiter API gets no warning, while one with another framework
        // but a satisfied API still gets it.
        if (testingFramework != Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5
            && !context.isSatisfied(ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_API)) {
            return;
        }

        final Throwable engineFactError = ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE.getError(context).get();
        reporter.addWarning(ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE,
            ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE.getProgressMessage(context),
            ((BaseException)engineFactError).getBaseMessage());
    }
}
