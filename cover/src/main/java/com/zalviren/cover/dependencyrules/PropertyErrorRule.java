/*
 * Turns a failed JVM_IS_64_BIT fact into an error on the reporter, with that fact's progress
 * message and the failure's base message. The constructor declares the failed fact as the rule's
 * precondition.
 */
package com.zalviren.cover.dependencyrules;

import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactRule;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.exception.BaseException;

public class PropertyErrorRule extends RecommendationRule {
    public PropertyErrorRule() {
        super(FactRule.builder()
                .requiresFailed(ConfigurationKeys.JVM_IS_64_BIT));
    }

    @Override
    protected final void check(final Facts context, final Reporter reporter) {
        // get() throws when no error is stored, so this line relies on the requiresFailed
        // precondition.
        final Throwable error = ConfigurationKeys.JVM_IS_64_BIT.getError(context).get();
        // Checked only with assertions enabled; otherwise a different Throwable fails at the cast
        // below.
        assert error instanceof BaseException : "recommendation expected to be BaseException";
        reporter.addError(ConfigurationKeys.JVM_IS_64_BIT,
            ConfigurationKeys.JVM_IS_64_BIT.getProgressMessage(context),
            ((BaseException)error).getBaseMessage());
    }
}
