/*
 * Reports that the file to be uploaded was not found, keeping the expected path and printing it as
 * an absolute path in the fallback text; the two samples differ only in whether a warning is
 * present.
 */
package com.zalviren.cover.message.upload;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Message to indicate that the file that will be uploaded could not be found in the file system.
 */
public class UploadFileMissingMessage extends UploadMessage implements NotRefactorable {
    /**
     * The path where the uploaded file was expected
     */
    public final Path path;

    public UploadFileMissingMessage(@JsonProperty("path") Path path) {
        this.path = path;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // toAbsolutePath resolves a relative path against the working directory, so
        // Paths.get("report.zip") prints as the working directory followed by report.zip, while
        // the field keeps the path as given.
        return "The file " + path.toAbsolutePath() + " could not be found when attempting the upload";
    }

    static BaseMessageSamples samples() {
        // Both samples use the java.io.tmpdir system property, which every JVM defines, so
        // building them never depends on an external setting.
        UploadFileMissingMessage empty = new UploadFileMissingMessage(Paths.get(System.getProperty("java.io.tmpdir")));
        UploadFileMissingMessage warnings = new UploadFileMissingMessage(Paths.get(System.getProperty("java.io.tmpdir")));
        warnings.uploadWarnings.add(new IOException("Oops!"));
        return BaseMessageSamples.builder()
            .addSample("Sample with no warnings", empty)
            .addSample("Sample with warnings", warnings)
            .build();
    }
}
