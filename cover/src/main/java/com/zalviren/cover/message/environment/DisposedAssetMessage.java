/*
 * Reports that a project asset was disposed, carrying a reason string marked with AllowedString,
 * and offers no refactoring.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DisposedAssetMessage extends EnvironmentMessage implements NotRefactorable {

    @AllowedString
    public final String reason;

    public DisposedAssetMessage(@JsonProperty("reason") String reason) {
        this.reason = reason;
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        // The text is fixed and does not include the reason, so the reason is only visible through
        // the field.
        return "Project asset was disposed.";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new DisposedAssetMessage("Project Y"));
    }
}
