/*
 * Holds the Mockito version that was found and prints it after the fixed 3.4.0 threshold in the
 * fallback text. Jackson reads it from "version", and a static helper supplies one sample.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import javax.annotation.Nullable;

/**
 * The version of Mockito installed does not support Mockito static mocking,
 * so the user must install a newer version.
 */
public class MockitoStaticMockingNotSupportedMessage extends EnvironmentMessage implements ShouldBeRefactorable {

    /**
     * This may be null, as the constructor allows; a null value prints as "null" in the fallback
     * text.
     */
    public final Semver version;

    public MockitoStaticMockingNotSupportedMessage(@Nullable @JsonProperty("version") Semver version) {
        this.version = version;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Mockito static mocking is not supported prior to version 3.4.0. Found version: " + version;
    }

    static BaseMessageSamples samples() {
        // The value 2.0.1 lies below the 3.4.0 threshold quoted by the fallback text.
        return BaseMessageSamples.of(new MockitoStaticMockingNotSupportedMessage(new Semver("2.0.1")));
    }
}
