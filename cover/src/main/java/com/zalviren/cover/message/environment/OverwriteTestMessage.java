/*
 * Reports a failure to overwrite a test file that was created earlier. It keeps the file path and
 * the cause, both read from JSON, and the fallback text shows the path made absolute.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class OverwriteTestMessage extends EnvironmentMessage implements NotRefactorable {

    public final Path testFile;

    public OverwriteTestMessage(
            @JsonProperty("testFile") Path testFile, @JsonProperty("cause") Throwable cause) {
        this.testFile = testFile;
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // toAbsolutePath runs on each call, so a relative path resolves against the working
        // directory at that moment. A null testFile makes this call throw.
        return "Failed to overwrite the created test Java file '"
                + testFile.toAbsolutePath()
                + "'";
    }

    static BaseMessageSamples samples() {
        Path testFile = Paths.get("my/test/file.java").toAbsolutePath();
        return BaseMessageSamples.of(new OverwriteTestMessage(testFile, new IOException()));
    }
}
