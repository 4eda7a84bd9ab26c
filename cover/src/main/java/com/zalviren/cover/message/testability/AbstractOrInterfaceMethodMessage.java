/*
 * Testability verdict for a method that is abstract or declared on an interface. Its NOT_CALLABLE
 * category makes consideredTestable return false, and as NotRefactorable it suggests no
 * refactorings. samples returns one instance.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * No unit tests can be written targeting an abstract or interface method.
 */
public class AbstractOrInterfaceMethodMessage extends TestabilityMessage implements NotRefactorable {
    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Abstract or interface method";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_CALLABLE;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new AbstractOrInterfaceMethodMessage());
    }

}
