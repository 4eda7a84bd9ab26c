/*
 * Reports JaCoCo coverage judged invalid, records whether the build is Gradle, and implements
 * ShouldBeRefactorableRequiresRefinement rather than NotRefactorable.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class JacocoIncorrectCoverageMessage extends EnvironmentMessage
    implements ShouldBeRefactorableRequiresRefinement {
  /**
   * Public and not final, so it can change after construction; the constructor reads it from the
   * JSON key isGradle, not isGradleSystem.
   */
  public boolean isGradleSystem;

  public JacocoIncorrectCoverageMessage(@JsonProperty("isGradle") boolean isGradleSystem) {
    this.isGradleSystem = isGradleSystem;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Invalid JaCoCo coverage reported";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with Gradle build system", new JacocoIncorrectCoverageMessage(true))
        .addSample(
            "Sample with other build system", new JacocoIncorrectCoverageMessage(false))
        .build();
  }
}
