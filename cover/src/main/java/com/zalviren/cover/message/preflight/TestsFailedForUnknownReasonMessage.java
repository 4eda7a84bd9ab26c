/*
 * Reports a preflight command that failed without a more specific cause, holding only the command
 * text, which Jackson binds through the constructor by the name command. The fixed fallback text
 * and single sample follow the sibling preflight messages, and as NotRefactorable it offers no
 * refactorings.
 */
package com.zalviren.cover.message.preflight;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A preflight check performed by running {@link TestsFailedForUnknownReasonMessage#command}
 * failed for an unknown reason.
 */
public class TestsFailedForUnknownReasonMessage extends PreflightMessage implements NotRefactorable {

    @AllowedString
    public final String command;

    public TestsFailedForUnknownReasonMessage(@JsonProperty("command") String command) {
        this.command = command;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new TestsFailedForUnknownReasonMessage("mvn test"));
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Validation Failed For Unknown Reason Message";
    }
}
