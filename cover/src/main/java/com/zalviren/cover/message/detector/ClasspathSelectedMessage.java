/*
 * Progress message naming the build tool chosen to supply the classpath, with that tool appended
 * to its fallback text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ClasspathSelectedMessage extends ProgressInfoMessage implements NotRefactorable {
  // Build tool selected to provide classpath
  public final BuildTool buildTool;

  public ClasspathSelectedMessage(@JsonProperty("buildTool") BuildTool buildTool) {
    this.buildTool = buildTool;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // Concatenation uses buildTool's toString, and a null buildTool would give text ending in null
    // rather than an exception.
    return "Selected classpath from build system " + this.buildTool;
  }

  static BaseMessageSamples samples() {
    // One sample for each of GRADLE, MAVEN and UNKNOWN, each labelled for its tool.
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with Gradle build system", new ClasspathSelectedMessage(BuildTool.GRADLE))
        .addSample("Sample with Maven build system", new ClasspathSelectedMessage(BuildTool.MAVEN))
        .addSample(
            "Sample with Unknown build system", new ClasspathSelectedMessage(BuildTool.UNKNOWN))
        .build();
  }
}
