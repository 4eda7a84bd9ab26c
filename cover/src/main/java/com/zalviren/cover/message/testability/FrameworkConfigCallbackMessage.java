/*
 * Testability verdict for a framework configuration callback, categorized NOT_TESTABLE so that
 * consideredTestable returns false. As NotRefactorable it offers no refactorings, and samples
 * supplies a single instance.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class FrameworkConfigCallbackMessage extends TestabilityMessage implements NotRefactorable {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Framework configuration callback";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_TESTABLE;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new FrameworkConfigCallbackMessage());
    }
}
