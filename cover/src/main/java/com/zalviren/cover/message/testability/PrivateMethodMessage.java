/*
 * Testability verdict for a private method, categorized NOT_CALLABLE so that consideredTestable
 * returns false. As ShouldBeRefactorable it is flagged for refactoring, though its default
 * getRefactorings list is empty.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class PrivateMethodMessage extends TestabilityMessage implements ShouldBeRefactorable {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Private method";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_CALLABLE;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new PrivateMethodMessage());
    }

}
