package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class GeneratedMethodMessage extends TestabilityMessage implements NotRefactorable {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Generated method";
    }

    @JsonIgnore
    @Override
    public Category category() {
        // NOT_VALUABLE_TO_TEST: code that a compiler or a code generator wrote is tested through
        // the methods that use it.
        return Category.NOT_VALUABLE_TO_TEST;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new GeneratedMethodMessage());
    }
}
