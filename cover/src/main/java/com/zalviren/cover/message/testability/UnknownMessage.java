/*
 * Testability verdict used when a method's testability could not be determined. It falls in
 * NOT_TESTABLE, so an undetermined method counts as untestable rather than testable, and no
 * refactorings are offered.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Used when the testability of a method could not be determined.
 */
public class UnknownMessage extends TestabilityMessage implements NotRefactorable {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Testability could not be determined and is unknown";
    }

    @Override
    public Category category() {
        return Category.NOT_TESTABLE;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new UnknownMessage());
    }
}
