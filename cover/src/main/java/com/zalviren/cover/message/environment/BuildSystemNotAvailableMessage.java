/*
 * Reports that a requested build tool cannot be used, and names that tool in its fallback text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Specified build system is not available. */
public class BuildSystemNotAvailableMessage extends EnvironmentMessage implements NotRefactorable {

  /**
   * Appended to the fallback text by string concatenation, so its toString form is shown; a null
   * tool would print as null.
   */
  public final BuildTool buildTool;

  /**
   * The JSON property name used for deserialization is declared on the parameter. The value is
   * stored unchecked.
   */
  public BuildSystemNotAvailableMessage(@JsonProperty("buildTool") BuildTool buildTool) {
    this.buildTool = buildTool;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Specified build system is not available: " + buildTool;
  }

  static BaseMessageSamples samples() {

    // One sample for each BuildTool constant used here, including UNKNOWN, so each one gets
    // rendered through the fallback text.
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with Gradle build system",
            new BuildSystemNotAvailableMessage(BuildTool.GRADLE))
        .addSample(
            "Sample with Maven build system",
            new BuildSystemNotAvailableMessage(BuildTool.MAVEN))
        .addSample(
            "Sample with Unknown build system",
            new BuildSystemNotAvailableMessage(BuildTool.UNKNOWN))
        .build();
  }
}
