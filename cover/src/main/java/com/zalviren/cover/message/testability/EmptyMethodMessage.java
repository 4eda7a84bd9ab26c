/*
 * Testability verdict for a method with an empty body, categorized NOT_VALUABLE_TO_TEST, which
 * consideredTestable still counts as testable. It is NotRefactorable, and samples returns one
 * instance.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class EmptyMethodMessage extends TestabilityMessage implements NotRefactorable {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Empty method body";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_VALUABLE_TO_TEST;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new EmptyMethodMessage());
    }
}
