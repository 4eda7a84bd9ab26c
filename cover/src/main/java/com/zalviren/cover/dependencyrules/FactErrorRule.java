/*
 * Turns a failed JDK_IS_PRESENT fact into a blocking error. The constructor registers the rule
 * against that fact's failure. check then passes the fact's progress message and the failure's
 * base message to the reporter.
 */
package com.zalviren.cover.dependencyrules;

import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactRule;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.exception.BaseException;

public class FactErrorRule extends RecommendationRule {
    public FactErrorRule() {
        super(FactRule.builder()
                .requiresFailed(ConfigurationKeys.JDK_IS_PRESENT));
    }

    @Override
    protected final void check(final Facts context, final Reporter reporter) {
        // Optional.get() throws if no error is stored, so this line relies on the requiresFailed
        // precondition set in the constructor.
        final Throwable error = ConfigurationKeys.JDK_IS_PRESENT.getError(context).get();
        assert error instanceof BaseException : "recommendation expected to be BaseException";
        reporter.addError(ConfigurationKeys.JDK_IS_PRESENT,
            ConfigurationKeys.JDK_IS_PRESENT.getProgressMessage(context),
            ((BaseException)error).getBaseMessage());
    }
}
