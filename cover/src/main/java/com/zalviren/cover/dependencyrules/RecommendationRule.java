/*
 * Base type for the dependency rules. Subclasses pass a FactRule builder describing their fact
 * dependencies to the constructor and implement check against a Reporter. The Reporter receives
 * warnings, errors and progress messages keyed by the fact concerned.
 */
package com.zalviren.cover.dependencyrules;

import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.facts.FactRule;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.detector.ProgressInfoMessage;

import java.util.Optional;

/**
 * a rule that addresses issues of recommendation as opposed to blocking
 */
public abstract class RecommendationRule
    extends FactRule<RecommendationRule.Reporter> {
    protected RecommendationRule(final FactRule.Builder builder) {
        super(builder);
    }

    /**
     * addWarning and addError take an optional progress message next to the failure message; the
     * rules here pass the concerned fact's own progress message.
     */
    public interface Reporter {
        void addWarning(Fact<?> argument, Optional<BaseMessage> progressMessage, BaseMessage error);

        void addError(Fact<?> argument, Optional<BaseMessage> progressMessage, BaseMessage error);

        void reportProgress(Fact<?> argument, ProgressInfoMessage message);
    }
}
