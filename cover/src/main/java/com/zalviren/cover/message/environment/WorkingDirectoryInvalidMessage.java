/*
 * Reports that the working directory used for generation does not exist, holding that path. The
 * fallback message wraps the path in single quotes, so leading or trailing spaces in it stay
 * visible.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

/** A message declaring the working/root directory does not exist for generation */
public class WorkingDirectoryInvalidMessage extends EnvironmentMessage implements NotRefactorable {

    public final Path workingDirectory;

    public WorkingDirectoryInvalidMessage(
        @JsonProperty("workingDirectory") Path workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Working directory does not exist: '" + workingDirectory + "'";
    }

    static BaseMessageSamples samples() {
        // toAbsolutePath resolves "my/test" against the JVM's current directory, so the sample's
        // path text differs from one machine or launch directory to another.
        Path testFile = Paths.get("my/test").toAbsolutePath();
        return BaseMessageSamples.of(new WorkingDirectoryInvalidMessage(testFile));
    }
}
