package com.zalviren.cover.message.upload;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;

/**
 * Produce this {@link com.zalviren.cover.message.BaseMessage} when the upload attempt has come cleanly but
 * the response returned is a Json object containing a server-client message.
 */
public class UploadServerMessage extends UploadMessage implements NotRefactorable {
    /**
     * The timestamp field
     */
    public final Date timestamp;

    /**
     * The status field
     */
    public final int status;

    /**
     * The error field
     */
    @AllowedString
    public final String error;

    /**
     * The message field
     */
    @AllowedString
    public final String msg;

    /**
     * The path field
     */
    @AllowedString
    public final String path;

    /**
     * Jackson maps the JSON "message" property to msg, and the other fields use their own names.
     */
    public UploadServerMessage(@JsonProperty("timestamp") Date timestamp, @JsonProperty("status") int status, @JsonProperty("error") String error, @JsonProperty("message") String msg, @JsonProperty("path") String path) {
        this.timestamp = timestamp;
        this.status = status;
        this.error = error;
        this.msg = msg;
        this.path = path;
    }

    /**
     * Creates a sub-message with no message.
     */
    @JsonIgnore
    public UploadServerMessage(Date timestamp, int status) {
        // Empty strings are used instead of null so the fallback message is never null from this
        // constructor.
        this(timestamp, status, "", "", "");
    }

    /**
     * Creates a sub-message for which status and the supplied message is supplied.
     */
    @JsonIgnore
    public UploadServerMessage(Date timestamp, int status, String msg) {
        // Only the message text is kept, and error and path stay empty.
        this(timestamp, status, "", msg, "");
    }

    /** {@inheritDoc} */
    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // Returns the server's text as is, which is empty when a short constructor was used.
        return msg;
    }

    static BaseMessageSamples samples() {
        // The epoch date gives a fixed timestamp, so sample output is the same on every run.
        UploadServerMessage empty = new UploadServerMessage(Date.from(Instant.EPOCH), 400);
        UploadServerMessage warnings = new UploadServerMessage(Date.from(Instant.EPOCH), 400);
        warnings.uploadWarnings.add(new IOException("Oops"));
        return BaseMessageSamples.builder()
            .addSample("Sample with no warnings", empty)
            .addSample("Sample with warnings", warnings)
            .build();
    }
}
