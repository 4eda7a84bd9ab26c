/*
 * Reports that a preflight run of a command ended with failing tests, carrying the command text
 * and the names of the failing tests. Jackson builds instances through the annotated constructor,
 * binding the JSON names command and failingTests, and the list is wrapped read-only. The static
 * samples method supplies three example instances with zero, one and two failing tests. The
 * fallback text is fixed, and getRefactorings, inherited from its refactoring interface, returns
 * an empty list.
 */
package com.zalviren.cover.message.preflight;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Failing tests were detected when running {@link TestsFailedForFailingTestsMessage#command} and prevented the
 * preflight from completing.
 */
public class TestsFailedForFailingTestsMessage extends PreflightMessage implements ShouldBeRefactorableRequiresRefinement {

    @AllowedString
    public final String command;

    public final List<String> failingTests;

    public TestsFailedForFailingTestsMessage(@JsonProperty("command") final String command,
                                             @JsonProperty("failingTests") final List<String> failingTests) {
        this.command = command;
        // The wrapper is a read-only view, not a copy, so later changes to the caller's list still
        // show through; a null list throws here.
        this.failingTests = Collections.unmodifiableList(failingTests);
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
                .addSample(
                        "Sample with no failing tests",
                        new TestsFailedForFailingTestsMessage("mvn test", Collections.emptyList()))
                .addSample(
                        "Sample with one failing test",
                        new TestsFailedForFailingTestsMessage("mvn test", Collections.singletonList("com.example.Foo.testMe")))
                .addSample(
                        "Sample with two failing tests",
                        new TestsFailedForFailingTestsMessage("mvn test", Arrays.asList("com.example.Foo.testMe", "com.example.Foo.testMe2")))
                .build();
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Validation Failed For Failing Tests Message";
    }
}
