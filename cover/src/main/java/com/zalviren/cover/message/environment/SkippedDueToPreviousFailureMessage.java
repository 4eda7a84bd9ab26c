/*
 * Reports that methods of a class were skipped because an earlier error occurred in one method. It
 * keeps both the failing method and the affected class, and Jackson binds them through the
 * annotated constructor.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SkippedDueToPreviousFailureMessage extends EnvironmentMessage implements NotRefactorable {
    public final MethodIdentifier method;
    public final ClassName className;

    public SkippedDueToPreviousFailureMessage(@JsonProperty("method") MethodIdentifier method,
            @JsonProperty("className") ClassName className) {
        this.method = method;
        this.className = className;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // Both values are inserted through their toString and wrapped in single quotes, with the
        // affected class named first and the failing method second.
        return "Skipped methods in '" + className + "' due to an error in '" + method + "'";
    }

    static BaseMessageSamples samples() {
        // The sample pairs a method of com.example.MyClass with that same class, built from its
        // package and simple name.
        return BaseMessageSamples.of(new SkippedDueToPreviousFailureMessage(MethodIdentifier.of(
                        "com.example.MyClass", "addIntegers", "(II)I"),
                new ClassName("com.example", "MyClass")));
    }
}
