/*
 * Testability verdict used when no methods were found to test, as its fallback text says. The
 * NOT_TESTABLE category makes consideredTestable false, and as NotRefactorable it returns no
 * refactorings.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class NoMethodsToTestMessage extends TestabilityMessage implements NotRefactorable {
    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "No methods found to test";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_TESTABLE;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new NoMethodsToTestMessage());
    }
}
