/*
 * Testability verdict for a method inside an anonymous inner class, categorized NOT_CALLABLE and
 * so not counted as testable. It implements ShouldBeRefactorable, whose default getRefactorings
 * still returns an empty list. samples gives one instance.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Unit tests cannot access methods defined in an anonymous inner class.
 */
public class AnonInnerClassMessage extends TestabilityMessage implements ShouldBeRefactorable {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "In anonymous inner class";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_CALLABLE;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new AnonInnerClassMessage());
    }
}
