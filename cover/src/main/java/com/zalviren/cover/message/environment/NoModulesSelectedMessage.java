/*
 * A message with no state, built through the implicit constructor, with fixed fallback text and
 * one sample instance.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * No module was selected.
 */
public class NoModulesSelectedMessage extends EnvironmentMessage implements NotRefactorable {
    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "No module selected";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new NoModulesSelectedMessage());
    }
}
