/*
 * Reports that a request sent to the remote AI was rejected as invalid, holding the request
 * payload as a string. The fallback message embeds that payload unchanged.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A failure to correctly send a request to the remote AI. The payload included describes the
 * invalid request.
 */
public class RemoteAiBadRequestMessage extends InternalMessage implements NotRefactorable {
    @AllowedString
    public final String payload;

    /**
     * Marked as the Jackson creator, so JSON "payload" is bound through this constructor.
     */
    @JsonCreator
    public RemoteAiBadRequestMessage(@JsonProperty("payload") String payload) {
        this.payload = payload;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Remote AI request was invalid: " + payload;
    }

    static BaseMessageSamples samples() {
        // The sample payload is a small JSON object string with its quotes escaped in Java.
        return BaseMessageSamples.of(new RemoteAiBadRequestMessage("{\"prompt\": \"blablabla\"}"));
    }
}
