/*
 * Records two settings file paths, one for the module and one for the parent, and joins them with
 * a comma into the fallback text. Jackson reads both from JSON, and one sample is supplied.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The Gradle project structure has more than one "settings.gradle" file.
 */
public class MultipleGradleSettingsMessage extends EnvironmentMessage implements NotRefactorable {
    public final Path settingsModule;
    public final Path settingsParent;

    public MultipleGradleSettingsMessage(
            @JsonProperty("settingsModule") Path settingsModule,
            @JsonProperty("settingsParent") Path settingsParent) {
        this.settingsModule = settingsModule;
        this.settingsParent = settingsParent;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "The Gradle project has multiple settings files: " + settingsModule + ", " + settingsParent;
    }

    static BaseMessageSamples samples() {
        // toAbsolutePath resolves the relative sample paths against the current working directory.
        // With /work as that directory, the text lists /work/myproject/module/settings.gradle,
        // /work/myproject/settings.gradle.
        return BaseMessageSamples.of(
                new MultipleGradleSettingsMessage(
                        Paths.get("myproject/module/settings.gradle").toAbsolutePath(),
                        Paths.get("myproject/settings.gradle").toAbsolutePath()));
    }
}
