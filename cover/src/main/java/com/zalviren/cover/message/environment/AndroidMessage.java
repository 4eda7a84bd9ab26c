/*
 * Signals that the project is an Android project and records a manifest path. The message offers
 * no refactoring.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Detected Android project. We can't currently test these.
 */
public class AndroidMessage extends EnvironmentMessage implements NotRefactorable {

  /**
   * Path to the Android manifest. The fallback text does not use it and is the same for every
   * instance.
   */
  public final Path manifestPath;

  @JsonCreator
  public AndroidMessage(@JsonProperty("manifestPath") Path manifestPath) {
    this.manifestPath = manifestPath;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Diffblue Cover cannot create tests for Android projects.";
  }

  static BaseMessageSamples samples() {
    // The sample resolves the manifest file name against the current working directory, so its
    // value differs between machines.
    return BaseMessageSamples.of(new AndroidMessage(Paths.get("AndroidManifest.xml").toAbsolutePath()));
  }
}
