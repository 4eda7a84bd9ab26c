/*
 * Reports a Java version that is not supported, kept as the raw string found, plus a strictMode
 * flag. The flag is stored and bound from JSON, but no method here reads it. Both the fallback
 * message and the check value use only the version string, the latter through getFoundJavaVersion.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The Java version of the build is not supported. */
public class UnsupportedJavaVersionMessage extends EnvironmentMessage
    implements HealthCheckValue, NotRefactorable {
    @AllowedString public final String foundJavaVersion;
    /**
     * Set only by the constructor; nothing in this class branches on it.
     */
    public final boolean strictMode;

    static BaseMessageSamples samples() {
        // Two samples share version "1.0" and differ only in strictMode.
        return BaseMessageSamples.builder()
                .addSample("Sample with strict mode on",
                    new UnsupportedJavaVersionMessage(
                        "1.0", true))
                .addSample("Sample with strict mode off",
                    new UnsupportedJavaVersionMessage(
                        "1.0", false))
                .build();
    }

    public UnsupportedJavaVersionMessage(
        @JsonProperty("foundJavaVersion") String foundJavaVersion,
        @JsonProperty("strictMode") boolean strictMode) {
        this.foundJavaVersion = foundJavaVersion;
        this.strictMode = strictMode;
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Unsupported version of Java found: " + foundJavaVersion;
    }

    @JsonIgnore
    public String getFoundJavaVersion() {
        return foundJavaVersion;
    }

    @JsonIgnore
    @Override
    public String getCheckValue() {
        // Delegates to the getter, so the check value is exactly the found version string, with no
        // parsing.
        return getFoundJavaVersion();
    }
}
