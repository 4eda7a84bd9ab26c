/*
 * Testability verdict with the fallback text Other trivial method. Like the trivial getter, setter
 * and constructor messages, its NOT_VALUABLE_TO_TEST category still counts as testable under
 * consideredTestable, and it offers no refactorings.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class OtherTrivialMethodMessage extends TestabilityMessage implements NotRefactorable {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Other trivial method";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_VALUABLE_TO_TEST;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new OtherTrivialMethodMessage());
    }
}
