/*
 * Reports that the upload server could not be reached. The class stores the target URI in a field
 * and passes the failure cause to the inherited initCause rather than to a field of its own. Its
 * fallback text names the target.
 */
package com.zalviren.cover.message.upload;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;

/**
 * Message to indicate that the server address is unreachable.
 */
public class UploadServerMissingMessage extends UploadMessage implements NotRefactorable {
    /**
     * The target of the upload
     */
    public final URI target;

    /**
     * The parameters are bound to the JSON properties cause and target, so a serialized message
     * supplies both through this constructor.
     */
    public UploadServerMissingMessage(@JsonProperty("cause") Throwable cause, @JsonProperty("target") URI target) {
        this.target = target;
        // The cause is kept only through the inherited initCause; this class has no field of its
        // own for it.
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "The server at " + target.toString() + " could not be found";
    }

    static BaseMessageSamples samples() {
        // Both samples use a SocketException as the cause and the same target, and they differ
        // only by the IOException added to the second one's warnings.
        UploadServerMissingMessage empty = new UploadServerMissingMessage(new SocketException("A test cause."), URI.create("http://example.com/report/upload"));
        UploadServerMissingMessage warnings = new UploadServerMissingMessage(new SocketException("A test cause."), URI.create("http://example.com/report/upload"));
        warnings.uploadWarnings.add(new IOException("Oops"));
        return BaseMessageSamples.builder()
            .addSample("Sample with no warnings", empty)
            .addSample("Sample with warnings", warnings)
            .build();
    }
}
