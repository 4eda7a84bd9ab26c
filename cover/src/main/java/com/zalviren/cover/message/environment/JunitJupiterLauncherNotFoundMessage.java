/*
 * Reports that the JUnit Jupiter launcher is missing, and carries only the build tool in use. The
 * type is marked as refactorable but needing refinement. Its fallback text is fixed and does not
 * depend on the build tool. Its samples cover Gradle, Maven and unknown builds.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class JunitJupiterLauncherNotFoundMessage extends EnvironmentMessage
        implements ShouldBeRefactorableRequiresRefinement {
    public final BuildTool buildTool;

    /**
     * Jackson binds the JSON buildTool property to this parameter, and the value is stored exactly
     * as given.
     */
    public JunitJupiterLauncherNotFoundMessage(@JsonProperty("buildTool") BuildTool buildTool) {
        this.buildTool = buildTool;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Missing JUnit Jupiter launcher";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples
                .builder()
                .addSample(
                        "Sample with Gradle build system",
                        new JunitJupiterLauncherNotFoundMessage(BuildTool.GRADLE))
                .addSample(
                        "Sample with Maven build system",
                        new JunitJupiterLauncherNotFoundMessage(BuildTool.MAVEN))
                .addSample(
                        "Sample with Unknown build system",
                        new JunitJupiterLauncherNotFoundMessage(BuildTool.UNKNOWN))
                .build();
    }
}
