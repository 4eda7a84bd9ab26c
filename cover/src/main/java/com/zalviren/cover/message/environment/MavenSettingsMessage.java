/*
 * Reports that Maven settings could not be loaded, carrying the settings location, the causing
 * exception, or both. Each one-argument constructor fills one of the two and delegates to the JSON
 * creator. The JSON creator stores the location and passes the cause to initCause.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

import javax.annotation.Nullable;

public class MavenSettingsMessage extends EnvironmentMessage implements NotRefactorable {
    @Nullable
    @AllowedString
    public final String location;

    public MavenSettingsMessage(String location) {
        this(location, null);
    }

    /**
     * Leaves location null. A bare null argument would not compile here, because it matches both
     * one-argument constructors.
     */
    public MavenSettingsMessage(Throwable cause) {
        this(null, cause);
    }

    @JsonCreator
    public MavenSettingsMessage(@Nullable @JsonProperty("location") String location, @JsonProperty("cause") @Nullable Throwable cause) {
        this.location = location;
        this.initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // When only a cause was given, location is null, and concatenation makes the text end in
        // "null", as in the cause sample.
        return "Failed to load maven settings: " + location;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples
                .builder()
                .addSample(
                        "Sample with location",
                        new MavenSettingsMessage("location of failure")
                )
                .addSample(
                        "Sample with cause",
                        new MavenSettingsMessage(new IOException())
                )
                .build();
    }
}
