/*
 * Carries the raw text that a reports server returned instead of a JSON object. The fallback text
 * does not repeat that text; it gives a fixed, hedged line saying the upload probably worked.
 */
package com.zalviren.cover.message.upload;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

/**
 * If the reports server has returned a response that didn't contain a valid JSON object, we just print the returned string.
 */
public class UploadStringResponseMessage extends UploadMessage implements NotRefactorable {
    /**
     * The response text exactly as it was returned, bound to the JSON property msg.
     */
    @AllowedString
    public final String msg;

    public UploadStringResponseMessage(@JsonProperty("msg") String msg) {
        this.msg = msg;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The fixed text ignores msg, so the fallback stays the same whatever the server sent.
        return "Upload was successful, we think";
    }

    static BaseMessageSamples samples() {
        // Both samples carry the same text, and only the second has a warning.
        UploadStringResponseMessage empty = new UploadStringResponseMessage("The message");
        UploadStringResponseMessage warnings = new UploadStringResponseMessage("The message");
        warnings.uploadWarnings.add(new IOException("Oops"));
        return BaseMessageSamples.builder()
            .addSample("Sample with no warnings", empty)
            .addSample("Sample with warnings", warnings)
            .build();
    }
}
