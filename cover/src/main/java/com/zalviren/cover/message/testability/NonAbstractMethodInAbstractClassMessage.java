/*
 * Testability verdict for a non-abstract instance method in an abstract class without an
 * implementation, as its fallback text puts it. The NOT_TESTABLE category makes consideredTestable
 * false, and it offers no refactorings.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class NonAbstractMethodInAbstractClassMessage extends TestabilityMessage implements NotRefactorable {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Non-abstract instance method in abstract class without implementation";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_TESTABLE;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new NonAbstractMethodInAbstractClassMessage());
    }
}
