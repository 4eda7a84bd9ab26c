/*
 * Reports that downloading the launcher failed, recording the launcher version and, optionally,
 * the exception behind the failure. The one-argument constructor covers failures that have no
 * cause. The two-argument constructor is the JSON form and attaches the cause through initCause.
 * The samples pair a cause with version 1.2.3 and no cause with version 1.2.3-M3, both parsed as
 * loose versions.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;

import javax.annotation.Nullable;

public class LauncherDownloadMessage extends EnvironmentMessage implements NotRefactorable {

    public final Semver version;

    @JsonIgnore
    public LauncherDownloadMessage(Semver version) {
        this(version, null);
    }

    public LauncherDownloadMessage(
            @JsonProperty("version") Semver version,
            @Nullable @JsonProperty("cause") Throwable cause) {
        this.version = version;
        // The cause is passed to initCause rather than stored in a field. A null cause is passed
        // through unchanged when there is none.
        this.initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Failed to download the Launcher";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples
                .builder()
                .addSample(
                        "Sample with cause",
                        new LauncherDownloadMessage(
                                new Semver("1.2.3", Semver.SemverType.LOOSE),
                                new IOException("dummy-cause")
                        )
                )
                .addSample(
                        "Sample with no cause",
                        new LauncherDownloadMessage(
                                new Semver("1.2.3-M3", Semver.SemverType.LOOSE),
                                null
                        )
                )
                .build();
    }
}
