/*
 * A message with no fields, built through the implicit no-argument constructor; it returns fixed
 * fallback text kept out of JSON and supplies one sample instance.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The Mockito **inline** mock maker is not configured.
 */
public class MockitoInlineMockMakerNotConfiguredMessage extends EnvironmentMessage implements ShouldBeRefactorable {
    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "The Mockito inline mock maker is not configured.";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new MockitoInlineMockMakerNotConfiguredMessage());
    }
}
