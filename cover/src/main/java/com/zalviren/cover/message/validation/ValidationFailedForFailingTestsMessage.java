/*
 * Reports that a validation command failed, carrying the command text and the names of the tests
 * that failed under it. Jackson rebuilds it through the two @JsonProperty constructor parameters.
 * samples() supplies example instances with zero, one and two test names. getFallbackMessage
 * returns fixed text that mentions neither field.
 */
package com.zalviren.cover.message.validation;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ValidationFailedForFailingTestsMessage extends ValidationMessage implements NotRefactorable {
    @AllowedString
    public final String command;

    public final List<String> failingTests;

    public ValidationFailedForFailingTestsMessage(@JsonProperty("command") String command,
            @JsonProperty("failingTests") List<String> failingTests) {
        this.command = command;
        // Wraps the given list in a read-only view instead of copying it, so later changes to the
        // caller's list still show through. A null list makes this wrap throw
        // NullPointerException.
        this.failingTests = Collections.unmodifiableList(failingTests);
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder().addSample("Sample with no failing tests",
                new ValidationFailedForFailingTestsMessage("validation command", Collections.emptyList()))
                .addSample("Sample with one failing test", new ValidationFailedForFailingTestsMessage(
                        "validation command", Collections.singletonList("com.example.Foo.testMe")))
                .addSample("Sample with two failing tests",
                        new ValidationFailedForFailingTestsMessage("validation command",
                                Arrays.asList("com.example.Foo.testMe", "com.example.Foo.testMe2")))
                .build();
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Validation Failed For Failing Tests Message";
    }
}
