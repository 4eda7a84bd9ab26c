/*
 * Progress message reporting which build tool was detected and, when known, its version. The
 * version is nullable, as in the UNKNOWN sample, and the fallback text uses only the build tool,
 * so the version is carried solely in the field.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import javax.annotation.Nullable;

public class BuildEnvironmentDetectedMessage extends ProgressInfoMessage implements NotRefactorable {

  public final BuildTool buildSystem;
  /**
   * Null when no version is available; the samples pair GRADLE with 7.1.2 and MAVEN with 3.2.5,
   * both parsed in LOOSE mode.
   */
  @Nullable public final Semver version;

  public BuildEnvironmentDetectedMessage(
      @JsonProperty("buildSystem") BuildTool buildSystem,
      @Nullable @JsonProperty("version") Semver version) {
    this.buildSystem = buildSystem;
    this.version = version;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // Appends buildSystem through string concatenation, so its toString decides the wording.
    return "Detected build system: " + buildSystem;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with Gradle build system and version",
            new BuildEnvironmentDetectedMessage(
                BuildTool.GRADLE, new Semver("7.1.2", Semver.SemverType.LOOSE)))
        .addSample(
            "Sample with Maven build system and version",
            new BuildEnvironmentDetectedMessage(
                BuildTool.MAVEN, new Semver("3.2.5", Semver.SemverType.LOOSE)))
        .addSample(
            "Sample with Unknown build system",
            new BuildEnvironmentDetectedMessage(BuildTool.UNKNOWN, null))
        .build();
  }
}
