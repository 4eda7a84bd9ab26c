/*
 * A message with no state, built through an explicit empty constructor, with fixed fallback text
 * kept out of JSON by @JsonIgnore and a single sample instance.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The Mockito mocking framework is not present in the project.
 */
public class MockitoNotInstalledMessage extends EnvironmentMessage implements ShouldBeRefactorable {
    public MockitoNotInstalledMessage() {
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "The Mockito dependency is not present in your project.";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new MockitoNotInstalledMessage());
    }
}
