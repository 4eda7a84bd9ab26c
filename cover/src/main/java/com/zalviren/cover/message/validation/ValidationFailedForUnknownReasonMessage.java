/*
 * Reports that a validation command failed with no identified cause, holding just the command
 * text. Jackson builds it from the single "command" property, and samples() gives one example
 * instance.
 */
package com.zalviren.cover.message.validation;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ValidationFailedForUnknownReasonMessage extends ValidationMessage implements NotRefactorable {
    @AllowedString
    public final String command;

    public ValidationFailedForUnknownReasonMessage(@JsonProperty("command") String command) {
        this.command = command;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ValidationFailedForUnknownReasonMessage("validation command"));
    }

    /**
     * The fallback text is fixed and leaves the command out.
     */
    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Validation Failed For Unknown Reason Message";
    }
}
