/*
 * Testability verdict for a method that must be mocked, as its fallback text says. The
 * NOT_TESTABLE category makes consideredTestable false, it offers no refactorings, and samples
 * yields one instance.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class MutMustBeMockedMessage extends TestabilityMessage implements NotRefactorable {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Method must be mocked";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_TESTABLE;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new MutMustBeMockedMessage());
    }
}
