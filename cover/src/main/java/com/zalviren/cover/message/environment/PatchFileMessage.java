/*
 * Reports an unusable patch file, keeping its path and the underlying cause, both read from JSON.
 * The cause goes to the inherited initCause after the path is stored.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PatchFileMessage extends EnvironmentMessage implements NotRefactorable {

    public final Path file;

    public PatchFileMessage(@JsonProperty("file") Path file, @JsonProperty("cause") Throwable cause) {
        this.file = file;
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The path prints exactly as stored, not made absolute; the sample builds an absolute path
        // first.
        return "Invalid patch file: " + file;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(
                new PatchFileMessage(
                        Paths.get("path/to/trace/file").toAbsolutePath(),
                        new IOException("File not found")));
    }
}
