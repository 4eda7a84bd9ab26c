/*
 * Holds the Mockito version that was found and shows it after a fixed threshold in the fallback
 * text. Jackson fills the version from the JSON property "version", and the getter marked
 * @JsonIgnore stays out of the JSON. A static helper builds one sample.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import javax.annotation.Nullable;

/**
 * Message representing the fact that the installed Mockito dependency is before v3.5.0,
 * and therefore does **not** support Mockito construction mocking.
 */
public class MockitoConstructionMockingNotSupportedMessage extends EnvironmentMessage implements ShouldBeRefactorable {
    /**
     * This can be null because the constructor accepts a nullable value. String concatenation then
     * prints "null" after "Found version: ".
     */
    public final Semver version;

    public MockitoConstructionMockingNotSupportedMessage(@Nullable @JsonProperty("version") Semver version) {
        this.version = version;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Mockito construction mocking is not supported prior to version 3.5.0. Found version: " + version;
    }

    static BaseMessageSamples samples() {
        // The sample uses 2.0.1, which is below the 3.5.0 named in the fallback text.
        return BaseMessageSamples.of(new MockitoConstructionMockingNotSupportedMessage(new Semver("2.0.1")));
    }
}
