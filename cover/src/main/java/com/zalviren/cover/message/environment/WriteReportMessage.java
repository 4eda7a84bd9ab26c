/*
 * Reports that a report could not be written to a file, holding the target path and recording the
 * failure as the message's cause. The fallback message prints the path made absolute, so a
 * relative path shows where it actually resolved.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/** A message declaring that a report could not be written to file */
public class WriteReportMessage extends EnvironmentMessage implements NotRefactorable {

    public final Path reportPath;

    public WriteReportMessage(
        @JsonProperty("reportPath") Path reportPath,
        @JsonProperty("cause") Throwable cause) {
        this.reportPath = reportPath;
        // The cause is recorded through initCause rather than kept in a field of this class.
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // toAbsolutePath resolves a relative path against the current directory at the moment the
        // message is rendered.
        return "Failed to write report to file '" + reportPath.toAbsolutePath() + "'";
    }

    /**
     * The sample uses the JVM temp directory from java.io.tmpdir and a message-less IOException.
     */
    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new WriteReportMessage(
            Paths.get(System.getProperty("java.io.tmpdir")),
            new IOException()));
    }
}
