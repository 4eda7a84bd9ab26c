/*
 * Testability verdict for a main method, categorized NOT_TESTABLE and so not counted as testable.
 * It implements ShouldBeRefactorableRequiresRefinement, whose default getRefactorings returns an
 * empty list. samples gives one instance.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class MainMethodMessage extends TestabilityMessage implements ShouldBeRefactorableRequiresRefinement {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Main method";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_TESTABLE;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new MainMethodMessage());
    }
}
