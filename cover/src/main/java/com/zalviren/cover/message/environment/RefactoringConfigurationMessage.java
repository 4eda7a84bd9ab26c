/*
 * Reports a failure to write the refactoring configuration file, carrying the file path and the
 * cause. Jackson rebuilds it through the annotated constructor and leaves the fallback text out of
 * the JSON.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RefactoringConfigurationMessage extends EnvironmentMessage
        implements NotRefactorable {
    public final Path configFile;

    public RefactoringConfigurationMessage(@JsonProperty("configFile") Path configFile,
            @JsonProperty("cause") Throwable cause) {
        this.configFile = configFile;
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The path is printed exactly as stored, through its toString, so a relative path stays
        // relative in the text.
        return "Failed to write refactoring configuration file '" + configFile + "'";
    }

    static BaseMessageSamples samples() {
        Path testFile = Paths.get("my/test/file.yml").toAbsolutePath();
        return BaseMessageSamples.of(new RefactoringConfigurationMessage(testFile, new IOException()));
    }
}
