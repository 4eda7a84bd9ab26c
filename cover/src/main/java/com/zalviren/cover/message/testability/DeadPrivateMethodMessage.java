/*
 * Testability verdict for a private method that is never called, as its fallback text says. The
 * NOT_CALLABLE category makes consideredTestable false, and as ShouldBeRefactorable it lists no
 * refactorings by default.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class DeadPrivateMethodMessage extends TestabilityMessage implements ShouldBeRefactorable {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Private and never called";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_CALLABLE;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new DeadPrivateMethodMessage());
    }
}
