/*
 * A message with no state, for a project that has submodules but no classes to analyze; it has
 * fixed fallback text and one sample.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class ParentModuleMessage extends EnvironmentMessage implements NotRefactorable {
    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Submodules found, but no classes to analyze";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ParentModuleMessage());
    }
}
