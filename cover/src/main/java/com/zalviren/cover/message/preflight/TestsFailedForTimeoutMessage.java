/*
 * Reports that a preflight run of a command went over its time limit, holding the command text and
 * the limit as a Duration. Jackson binds both through the annotated constructor by the names
 * command and timeout. The single sample uses the shared validation timeout constant, and as a
 * NotRefactorable message it offers no refactorings.
 */
package com.zalviren.cover.message.preflight;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.zalviren.cover.utils.DefaultConfiguration;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;

/**
 * In performing a preflight check running {@link TestsFailedForTimeoutMessage#command} took
 * longer than {@link TestsFailedForTimeoutMessage#timeout} and thus failed.
 */
public class TestsFailedForTimeoutMessage extends PreflightMessage implements NotRefactorable {

    @AllowedString
    public final String command;

    public final Duration timeout;

    public TestsFailedForTimeoutMessage(@JsonProperty("command") String command,
                                        @JsonProperty("timeout") Duration timeout) {
        this.command = command;
        this.timeout = timeout;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new TestsFailedForTimeoutMessage("mvn test", DefaultConfiguration.VALIDATION_TIMEOUT));
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Validation Failed For Timeout Message";
    }
}
