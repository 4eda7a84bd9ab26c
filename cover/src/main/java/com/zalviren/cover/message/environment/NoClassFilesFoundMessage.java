/*
 * Reports that no compiled .class files were found. It keeps the build tool in use, which Jackson
 * reads from "buildTool" and the fallback text appends. The samples cover GRADLE, MAVEN and
 * UNKNOWN.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class NoClassFilesFoundMessage extends EnvironmentMessage
        implements NotRefactorable {

    public final BuildTool buildTool;

    public NoClassFilesFoundMessage(@JsonProperty("buildTool") BuildTool buildTool) {
        this.buildTool = buildTool;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // Appends buildTool through its string form; a null build tool prints as "null".
        return "No .class files found, using " + buildTool;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
                .addSample(
                        "Sample with Gradle build system",
                        new NoClassFilesFoundMessage(BuildTool.GRADLE))
                .addSample(
                        "Sample with Maven build system",
                        new NoClassFilesFoundMessage(BuildTool.MAVEN))
                .addSample(
                        "Sample with Unknown build system",
                        new NoClassFilesFoundMessage(BuildTool.UNKNOWN))
                .build();
    }
}
