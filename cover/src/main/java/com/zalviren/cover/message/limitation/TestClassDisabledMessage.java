/*
 * Reports that a test class is disabled, and is the only message in this group that builds its own
 * fallback text, from the class name.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TestClassDisabledMessage extends LimitationMessage implements ShouldBeRefactorable {
    public final ClassName disabledTestClass;

    @JsonCreator
    public TestClassDisabledMessage(@JsonProperty("disabledTestClass") ClassName disabledTestClass) {
        this.disabledTestClass = disabledTestClass;
    }

    @Override
    public String getFallbackMessage() {
        // The concatenation calls disabledTestClass.toString(), so a null field would print as the
        // word null instead of throwing.
        return "Test class " + disabledTestClass + " is disabled";
    }

    static BaseMessageSamples samples() {
        // One sample whose label matches the wrapped class name, SampleTest, a name with no
        // package.
        return BaseMessageSamples.builder().addSample("SampleTest", new TestClassDisabledMessage(ClassName.of("SampleTest"))).build();
    }
}
