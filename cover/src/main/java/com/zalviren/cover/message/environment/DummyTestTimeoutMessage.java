/*
 * Reports that a dummy test timed out, recording only the build tool used. It offers no
 * refactoring, and its fallback text names the tool.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DummyTestTimeoutMessage extends EnvironmentMessage implements NotRefactorable {
    public final BuildTool buildTool;
    private final Throwable cause;

    public DummyTestTimeoutMessage(@JsonProperty("buildTool") BuildTool buildTool) {
        this.buildTool = buildTool;
        // The only constructor sets cause to null, and nothing else assigns it.
        this.cause = null;
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        // The build tool is printed through its toString; a null tool prints as "null".
        return "Dummy test timed out using " + buildTool;
    }

    /**
     * One sample for each build tool value used here: Gradle, Maven and Unknown.
     */
    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
            .addSample("Sample with Gradle build system", new DummyTestTimeoutMessage(BuildTool.GRADLE))
            .addSample("Sample with Maven build system", new DummyTestTimeoutMessage(BuildTool.MAVEN))
            .addSample("Sample with Unknown build system", new DummyTestTimeoutMessage(BuildTool.UNKNOWN))
            .build();
    }
}
