/*
 * Emits one warning against SPECIFIED_SANDBOXING_ENABLED when that fact is false. The rule
 * produces no fact and never reports an error.
 */
package com.zalviren.cover.dependencyrules;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactRule;
import com.zalviren.cover.message.limitation.SandboxingDisabledMessage;

import java.util.Optional;

public final class SandboxingDisabledRule extends RecommendationRule {
    public SandboxingDisabledRule() {
        super(FactRule.builder()
                .requires(CommonsFacts.SPECIFIED_SANDBOXING_ENABLED));
    }

    @Override
    protected final void check(final Facts context, final Reporter reporter) {
        // A warning appears only when sandboxing is disabled. There is no progress message, so
        // Optional.empty() is passed.
        if (CommonsFacts.SPECIFIED_SANDBOXING_ENABLED.isFalse(context)) {
            // A new SandboxingDisabledMessage is built for each warning. It takes nothing from the
            // context.
            reporter.addWarning(CommonsFacts.SPECIFIED_SANDBOXING_ENABLED,
                Optional.empty(),
                new SandboxingDisabledMessage());
        }
    }
}
