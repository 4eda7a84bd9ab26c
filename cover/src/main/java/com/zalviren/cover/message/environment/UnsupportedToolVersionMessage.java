package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import javax.annotation.Nullable;

/**
 * Reports a build tool whose version does not match what is required. It records the tool and
 * required version, plus the found version and Java version when they are known. Unlike the other
 * environment messages here that carry a check value, it does not implement HealthCheckValue, so
 * it has no getCheckValue. getFallbackMessage is the only method reading the fields, and it
 * ignores javaVersion.
 */
public class UnsupportedToolVersionMessage extends EnvironmentMessage implements NotRefactorable {
    public final BuildTool tool;
    public final Semver requiredVersion;
    /**
     * Null when no version could be found. String concatenation then renders it as "null" in the
     * fallback message.
     */
    @Nullable public final Semver foundVersion;
    /**
     * Null when unknown; it is carried for serialization and is not used by getFallbackMessage.
     */
    @Nullable public final JavaVersion javaVersion;

    static BaseMessageSamples samples() {
        // The four samples cover each null pattern: both found and Java version missing, only the
        // Java version missing, only the found version missing, and neither missing. All use
        // required version 3.6.3 and, where present, found version 3.2.1 and Java "11.0.5".
        return BaseMessageSamples.builder()
                .addSample("Sample with Maven build system and no java version",
                    new UnsupportedToolVersionMessage(
                        BuildTool.MAVEN,
                        new Semver("3.6.3", Semver.SemverType.LOOSE),
                        new Semver("3.2.1", Semver.SemverType.LOOSE),
                        null))
                .addSample("Sample with Maven build system and no found version or java version",
                    new UnsupportedToolVersionMessage(
                        BuildTool.MAVEN,
                        new Semver("3.6.3", Semver.SemverType.LOOSE),
                        null,
                        null))
                .addSample("Sample with Gradle build system",
                    new UnsupportedToolVersionMessage(
                        BuildTool.GRADLE,
                        new Semver("3.6.3", Semver.SemverType.LOOSE),
                        new Semver("3.2.1", Semver.SemverType.LOOSE),
                        JavaVersion.parseString("11.0.5")))
                .addSample("Sample with Unknown build system and no found version",
                    new UnsupportedToolVersionMessage(
                        BuildTool.UNKNOWN,
                        new Semver("3.6.3", Semver.SemverType.LOOSE),
                        null,
                        JavaVersion.parseString("11.0.5")))
                .build();
    }

    public UnsupportedToolVersionMessage(
    @JsonProperty("tool") BuildTool tool,
    @JsonProperty("requiredVersion") Semver requiredVersion,
    @JsonProperty("foundVersion") @Nullable Semver foundVersion,
    @JsonProperty("javaVersion") @Nullable JavaVersion javaVersion
    ) {
        this.tool = tool;
        this.requiredVersion = requiredVersion;
        this.foundVersion = foundVersion;
        this.javaVersion = javaVersion;
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        // With required 3.6.3 and no found version, this yields "Unsupported " + tool + " version:
        // found null but required 3.6.3".
        return "Unsupported " + tool + " version: found " + foundVersion
            + " but required " + requiredVersion;
    }
}
