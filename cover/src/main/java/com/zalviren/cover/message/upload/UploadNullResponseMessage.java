package com.zalviren.cover.message.upload;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;

/**
 * Something happened during an upload, and the tool can't provide any information on the state of the reports server.
 */
public class UploadNullResponseMessage extends UploadMessage implements NotRefactorable {
    /**
     * Used when there is no response to read, so nothing about the server's state can be reported.
     */
    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Cover Reports upload status unknown";
    }

    /**
     * The samples cover the message with and without a downgraded warning.
     */
    static BaseMessageSamples samples() {
        UploadNullResponseMessage empty = new UploadNullResponseMessage();
        UploadNullResponseMessage warnings = new UploadNullResponseMessage();
        warnings.uploadWarnings.add(new IOException("Oops"));
        return BaseMessageSamples.builder()
            .addSample("Sample with no warnings", empty)
            .addSample("Sample with warnings", warnings)
            .build();
    }
}
