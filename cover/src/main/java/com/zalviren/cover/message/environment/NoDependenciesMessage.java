/*
 * Reports that the project's dependencies could not be determined, keeping the build tool and an
 * optional underlying cause. The fallback text is fixed and includes neither value. The samples
 * pair GRADLE with an IOException, and MAVEN and UNKNOWN with no cause.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

import javax.annotation.Nullable;

public class NoDependenciesMessage extends EnvironmentMessage
        implements NotRefactorable {

    public final BuildTool buildTool;

    public NoDependenciesMessage(
            @JsonProperty("buildTool") BuildTool buildTool,
            @Nullable @JsonProperty("cause") Throwable cause) {
        // The cause is attached through the inherited initCause before the build tool is stored.
        // It may be null, as two of the samples pass.
        initCause(cause);
        this.buildTool = buildTool;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Unable to determine dependencies";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
                .addSample(
                        "Sample with Gradle build system",
                        new NoDependenciesMessage(
                                BuildTool.GRADLE, new IOException("dummy exception")))
                .addSample(
                        "Sample with Maven build system",
                        new NoDependenciesMessage(BuildTool.MAVEN, null))
                .addSample(
                        "Sample with Unknown build system",
                        new NoDependenciesMessage(BuildTool.UNKNOWN, null))
                .build();
    }
}
