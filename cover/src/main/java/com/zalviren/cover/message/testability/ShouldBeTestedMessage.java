/*
 * Testability verdict for a method eligible for test creation. SHOULD_BE_TESTED is one of the two
 * categories that consideredTestable accepts, the other being NOT_VALUABLE_TO_TEST, and as
 * NotRefactorable it offers no refactorings.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class ShouldBeTestedMessage extends TestabilityMessage implements NotRefactorable {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Method eligible for test creation";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.SHOULD_BE_TESTED;
    }
    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ShouldBeTestedMessage());
    }
}
