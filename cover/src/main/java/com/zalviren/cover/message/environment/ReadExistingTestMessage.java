/*
 * Reports a failure to read an existing test source file. It keeps the file path and the
 * underlying cause, and Jackson can rebuild both from JSON through the annotated constructor.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ReadExistingTestMessage extends EnvironmentMessage implements NotRefactorable {
    public final Path testFile;

    public ReadExistingTestMessage(@JsonProperty("testFile") Path testFile, @JsonProperty("cause") Throwable cause) {
        this.testFile = testFile;
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Failed to read the existing test Java file '" + testFile.toAbsolutePath() + "'";
    }

    static BaseMessageSamples samples() {
        Path testFile = Paths.get("my/test/file.java").toAbsolutePath();
        return BaseMessageSamples.of(new ReadExistingTestMessage(testFile, new IOException()));
    }
}
