/*
 * Reports that the remote AI service refused requests because there were too many. The class has
 * no fields, so every instance renders this same fixed fallback text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class RemoteAiTooManyRequestsMessage extends EnvironmentMessage implements NotRefactorable {
    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Too many remote AI requests";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new RemoteAiTooManyRequestsMessage());
    }
}
