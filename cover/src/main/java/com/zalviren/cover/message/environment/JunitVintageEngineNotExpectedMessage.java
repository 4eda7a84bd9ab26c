/*
 * Reports that a JUnit Vintage engine is present although it is not needed, holding only its
 * detected version. The string form of that version is the health-check value. The type is marked
 * as one that should be refactorable, and its one sample uses version 5.6.3.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

public class JunitVintageEngineNotExpectedMessage extends EnvironmentMessage
        implements HealthCheckValue, ShouldBeRefactorable {

    public final Semver detectedVintageVersion;

    /**
     * The JSON property bound here is named detectedVintage, not after the field.
     */
    public JunitVintageEngineNotExpectedMessage(
            @JsonProperty("detectedVintage") Semver detectedVintageVersion) {
        this.detectedVintageVersion = detectedVintageVersion;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "JUnit Vintage Engine was provided, but is not needed.";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new JunitVintageEngineNotExpectedMessage(
                new Semver("5.6.3", Semver.SemverType.LOOSE)
        ));
    }

    @Override
    @JsonIgnore
    public String getCheckValue() {
        return detectedVintageVersion.toString();
    }
}
