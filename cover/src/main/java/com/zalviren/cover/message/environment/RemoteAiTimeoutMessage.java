/*
 * Reports that a request to the remote AI service timed out. It carries the timeout as a Duration,
 * which Jackson restores through the @JsonCreator constructor.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;

public class RemoteAiTimeoutMessage extends EnvironmentMessage implements NotRefactorable {
    public final Duration timeout;

    @JsonCreator
    public RemoteAiTimeoutMessage(@JsonProperty("timeout") Duration timeout){
        this.timeout = timeout;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The timeout is kept only in the field, and this fixed text does not mention it. The
        // 60-second sample therefore prints the same sentence as any other timeout.
        return "Remote AI request timed out";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new RemoteAiTimeoutMessage(Duration.ofSeconds(60)));
    }
}
