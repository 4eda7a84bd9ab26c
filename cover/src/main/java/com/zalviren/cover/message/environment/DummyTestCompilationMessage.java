/*
 * Reports that a dummy test failed to compile, holding the build tool, the build command that was
 * run and the lines of build output. It is marked as something that should become refactorable
 * once refined. Its fallback text names the command and the output.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class DummyTestCompilationMessage extends EnvironmentMessage implements ShouldBeRefactorableRequiresRefinement {

    public final BuildTool buildTool;

    @AllowedString
    public final String buildCommand;

    /**
     * Output lines as captured; the list may be empty, as in the unknown-build-tool sample.
     */
    public final List<String> buildOutput;

    public DummyTestCompilationMessage(@JsonProperty("buildTool") BuildTool buildTool,
        @JsonProperty("buildCommand") String buildCommand,
        @JsonProperty("buildOutput") List<String> buildOutput) {
        this.buildTool = buildTool;
        this.buildCommand = buildCommand;
        this.buildOutput = buildOutput;
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        // The list is rendered through its toString, so the lines "a" and "b" appear as "[a, b]"
        // after "reason: ". An empty list shows as "[]".
        return "Dummy test failed to compile using " + buildCommand + ", reason: " + buildOutput;
    }

    /**
     * Samples cover Gradle and Maven with one placeholder output line each, and an unknown tool
     * paired with the "mvn test" command and no output.
     */
    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
            .addSample("Sample with Gradle build system",
                new DummyTestCompilationMessage(
                    BuildTool.GRADLE, "gradle test", Collections.singletonList("[insert failure here]")))
            .addSample("Sample with Maven build system",
                new DummyTestCompilationMessage(
                    BuildTool.MAVEN, "mvn test", Collections.singletonList("[insert failure here]")))
            .addSample("Sample with Unknown build system",
                new DummyTestCompilationMessage(
                    BuildTool.UNKNOWN, "mvn test", Collections.emptyList()))
            .build();
    }
}
