/*
 * Reports a Java EE version that is not supported, kept as a Semver. The fallback message prints
 * the Semver through string concatenation. getCheckValue returns the Semver's getValue string,
 * reached through the getter. Being NotRefactorable, it offers no automatic change.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

/** The Java EE version of the build is not supported. */
public class UnsupportedJavaEEVersionMessage extends EnvironmentMessage
    implements HealthCheckValue, NotRefactorable {
    public final Semver foundJavaEEVersion;

    static BaseMessageSamples samples() {
        // The single sample parses the two-part "6.0" with LOOSE semver.
        return BaseMessageSamples.of(
            new UnsupportedJavaEEVersionMessage(new Semver("6.0", Semver.SemverType.LOOSE)));
    }

    public UnsupportedJavaEEVersionMessage(
        @JsonProperty("foundJavaEEVersion") Semver foundJavaEEVersion) {
        this.foundJavaEEVersion = foundJavaEEVersion;
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Unsupported version of Java EE found: " + foundJavaEEVersion;
    }

    /** Returns the full semantic Java EE version that is found to be unsupported. */
    @JsonIgnore
    public Semver getFoundJavaEEVersion() {
        return foundJavaEEVersion;
    }

    @JsonIgnore
    @Override
    public String getCheckValue() {
        // Reads through getFoundJavaEEVersion rather than the field, so the check value follows
        // whatever that getter returns.
        return getFoundJavaEEVersion().getValue();
    }
}
