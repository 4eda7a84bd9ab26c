package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Reports an error when one or more environment checks fail.
 * <p>
 * This is an aggregation of error logged when running environment checks.
 */
public class EnvironmentChecksMessage extends EnvironmentMessage implements NotRefactorable {

    /**
     * Fixed text. The details are in the errors logged by each failed check, not in this message.
     */
    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Environment checks failed, please address logged errors";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new EnvironmentChecksMessage());
    }
}
