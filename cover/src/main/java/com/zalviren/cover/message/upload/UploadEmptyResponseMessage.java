/*
 * Signals a successful upload that holds no data beyond the inherited warnings list, so its
 * fallback text is always the same fixed sentence.
 */
package com.zalviren.cover.message.upload;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;

public class UploadEmptyResponseMessage extends UploadMessage implements NotRefactorable {
    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Cover Reports upload was successful";
    }

    /**
     * The two samples are identical except that the second has an IOException in the inherited
     * public warnings list, so only that one's hasUploadWarnings returns true.
     */
    static BaseMessageSamples samples() {
        UploadEmptyResponseMessage empty = new UploadEmptyResponseMessage();
        UploadEmptyResponseMessage warnings = new UploadEmptyResponseMessage();
        warnings.uploadWarnings.add(new IOException("Oops!"));
        return BaseMessageSamples.builder()
            .addSample("Sample with no warnings", empty)
            .addSample("Sample with warnings", warnings)
            .build();
    }
}
