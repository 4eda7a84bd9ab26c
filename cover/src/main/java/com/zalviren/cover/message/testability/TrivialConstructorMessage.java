/*
 * Testability verdict for a trivial constructor, categorized NOT_VALUABLE_TO_TEST, which
 * consideredTestable still counts as testable. As NotRefactorable it offers no refactorings, and
 * samples yields one instance.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class TrivialConstructorMessage extends TestabilityMessage implements NotRefactorable {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Trivial constructor";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_VALUABLE_TO_TEST;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new TrivialConstructorMessage());
    }
}
