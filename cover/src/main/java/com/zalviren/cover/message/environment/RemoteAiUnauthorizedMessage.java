/*
 * Reports that authorization with the remote AI service failed. The class has no fields, so every
 * instance renders this same fixed fallback text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class RemoteAiUnauthorizedMessage extends EnvironmentMessage implements NotRefactorable {
    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Authorization with remote AI failed";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new RemoteAiUnauthorizedMessage());
    }
}
