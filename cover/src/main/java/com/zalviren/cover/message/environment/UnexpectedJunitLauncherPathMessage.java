/*
 * Reports goal output that lacked the expected format or classpath, keeping the build tool and the
 * output lines. Jackson rebuilds both from the "buildTool" and "lines" keys, while the fallback
 * text is fixed and shows neither.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The output from a given goal was in the wrong format or missing the classpath */
public class UnexpectedJunitLauncherPathMessage extends EnvironmentMessage
    implements NotRefactorable {
  public final BuildTool buildTool;
  public final List<String> lines;

  public UnexpectedJunitLauncherPathMessage(
      @JsonProperty("buildTool") final BuildTool buildTool,
      @JsonProperty("lines") final List<String> lines) {
    super();
    this.buildTool = buildTool;
    // The list is kept as given, so it is the caller's own list and may be empty, as in the Maven
    // and Unknown samples.
    this.lines = lines;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Output file was not in the correct format";
  }

  static BaseMessageSamples samples() {
    // Only the Gradle sample carries output lines, three placeholder strings.
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with Gradle build system",
            new UnexpectedJunitLauncherPathMessage(BuildTool.GRADLE, Arrays.asList("foo", "bar", "baz")))
        .addSample(
            "Sample with Maven build system",
            new UnexpectedJunitLauncherPathMessage(BuildTool.MAVEN, Collections.emptyList()))
        .addSample(
            "Sample with Unknown build system",
            new UnexpectedJunitLauncherPathMessage(BuildTool.UNKNOWN, Collections.emptyList()))
        .build();
  }
}
