/*
 * Reports that a time-limited build could not be validated, recording a connection-success flag
 * that Jackson reads from the "connection" key; the fallback text is the same whichever way the
 * flag is set.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The cli was unable to validate the time limited build. */
public class TimeLimitedExpiryMessage extends EnvironmentMessage implements NotRefactorable {
    public final boolean connectionSuccessful;

    /**
     * The JSON key is "connection", not the field name, so data being deserialized must use that
     * key to set the flag.
     */
    public TimeLimitedExpiryMessage(@JsonProperty("connection") final boolean connectionSuccessful) {
        super();
        this.connectionSuccessful = connectionSuccessful;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Unable to validate your TimeLimited build.";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
            .addSample("Sample with successful connection",
                new TimeLimitedExpiryMessage(true))
            .addSample("Sample with unsuccessful connection",
                new TimeLimitedExpiryMessage(false))
            .build();
    }
}
