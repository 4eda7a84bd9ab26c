/*
 * Testability verdict for a method marked synthetic, categorized NOT_CALLABLE so that
 * consideredTestable returns false. It offers no refactorings, and samples returns a single
 * instance.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class SyntheticMethodMessage extends TestabilityMessage implements NotRefactorable {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Method marked as synthetic";
    }

    @Override
    public Category category() {
        return Category.NOT_CALLABLE;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new SyntheticMethodMessage());
    }
}
