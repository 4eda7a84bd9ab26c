/*
 * Reports a failure to extract a named resource, optionally with its destination file and cause.
 * Two shorter constructors default the missing parts to null and are hidden from Jackson, so JSON
 * always goes through the three-argument form. The fallback message prints all three parts,
 * including null ones.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

/** A message that declares an internal exception when extracting resources */
public class ResourceExtractionMessage extends InternalMessage implements NotRefactorable {

    @AllowedString public final String resource;
    /**
     * Null when no destination was known; both shorter constructors leave it null.
     */
    @Nullable public final Path destFile;

    public ResourceExtractionMessage(
        @JsonProperty("resource") String resource,
        @JsonProperty("destFile") @Nullable Path destFile,
        @JsonProperty("cause") @Nullable Exception cause) {
        this.resource = resource;
        this.destFile = destFile;
        initCause(cause);
    }

    @JsonIgnore
    public ResourceExtractionMessage(String resource) {
        // Passes null for both destination and cause.
        this(resource, null, null);
    }

    @JsonIgnore
    public ResourceExtractionMessage(String resource, Exception cause) {
        // Keeps the cause but leaves the destination null.
        this(resource, null, cause);
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        // A null destFile is rendered as "null". For the first sample, this reads "Failed to
        // extract resource /myresource to destination file /tmp/myresource due to " followed by
        // the cause's name and message.
        return "Failed to extract resource " + resource
            + " to destination file " + destFile
            + " due to " + getCauseNameAndMessage();
    }

    static BaseMessageSamples samples() {
        // Samples cover the full form and the form with both destination and cause null.
        return BaseMessageSamples.builder()
                .addSample("Sample with dest file and cause",
                    new ResourceExtractionMessage(
                        "/myresource",
                        Paths.get("/tmp/myresource").toAbsolutePath(),
                        new IOException("Unable to write file")))
                .addSample("Sample with no dest file or cause",
                    new ResourceExtractionMessage("/myresource", null, null))
                .build();
    }
}
