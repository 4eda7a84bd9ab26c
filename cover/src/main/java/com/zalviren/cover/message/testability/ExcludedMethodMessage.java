/*
 * Testability verdict for a method excluded from test creation. The EXCLUDED category is not one
 * that consideredTestable accepts, so the method counts as untestable, and no refactorings are
 * offered.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class ExcludedMethodMessage extends TestabilityMessage implements NotRefactorable {

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Method excluded from test creation";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ExcludedMethodMessage());
    }

    @Override
    public Category category() {
        return Category.EXCLUDED;
    }
}
