/*
 * Turns a failed Mockito initialization detection into a warning rather than an error, passing the
 * fact's progress message and the failure's base message to the reporter.
 */
package com.zalviren.cover.dependencyrules;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactRule;
import com.zalviren.cover.exception.BaseException;

public final class MockitoInitializationRule extends RecommendationRule {
    public MockitoInitializationRule() {
        super(FactRule.builder()
                .requiresFailed(CommonsFacts.DETECTED_MOCKITO_INITIALIZATION));
    }

    @Override
    protected final void check(final Facts context, final Reporter reporter) {
        // get() relies on the requiresFailed precondition; the cast below assumes the stored error
        // is a BaseException.
        final Throwable error = CommonsFacts.DETECTED_MOCKITO_INITIALIZATION.getError(context).get();
        reporter.addWarning(CommonsFacts.DETECTED_MOCKITO_INITIALIZATION,
            CommonsFacts.DETECTED_MOCKITO_INITIALIZATION.getProgressMessage(context),
            ((BaseException)error).getBaseMessage());
    }
}
