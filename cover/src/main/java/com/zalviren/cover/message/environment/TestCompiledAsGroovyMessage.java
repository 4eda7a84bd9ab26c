/*
 * Reports a failed attempt by the build system to compile a dummy test as Groovy for one goal. It
 * keeps the goal, the build tool, an optional build command and the captured output lines, which
 * Jackson maps from JSON keys of the same names. The fallback text combines the goal and the
 * output.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The build system attempted to compile a dummy test as groovy for the given goal and failed.
 */
public class TestCompiledAsGroovyMessage extends EnvironmentMessage implements NotRefactorable {
  public final BuildTool buildTool;
  /**
   * Null when no command is known; the Gradle and Unknown samples pass null here, so any reader of
   * this field must check for null before using it.
   */
  @Nullable @AllowedString public final String buildCommand;
  @AllowedString public final String goal;
  public final List<String> buildOutput;

  /**
   * Parameters come in the order goal, build tool, command, output, which differs from the field
   * order, so positional callers must follow this signature rather than the fields.
   */
  public TestCompiledAsGroovyMessage(
      @JsonProperty("goal") String goal,
      @JsonProperty("buildTool") BuildTool buildTool,
      @Nullable @JsonProperty("buildCommand") String buildCommand,
      @JsonProperty("buildOutput") List<String> buildOutput) {
    super();
    this.goal = goal;
    this.buildTool = buildTool;
    this.buildCommand = buildCommand;
    this.buildOutput = buildOutput;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // Appends the list in its toString form, so an empty output list ends the text with
    // "reason:[]".
    return "The build system attempted to compile a dummy test as groovy for the goal "
        + goal
        + ", it failed with reason:"
        + buildOutput;
  }

  /**
   * All three examples share one gmavenplus testCompile goal and vary the build tool; only the
   * Maven one carries a command, and the Unknown one has no output lines.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with Maven build system",
            new TestCompiledAsGroovyMessage(
                "org.codehaus.gmavenplus:gmavenplus-plugin:1.4:testCompile",
                BuildTool.MAVEN,
                "mvn test",
                Arrays.asList(
                    "[ERROR] /home/Project/src/test/java/com/example/FooTest.java: 11: error message;",
                    "[ERROR]    solution: bar",
                    "[ERROR]    message continued")))
        .addSample(
            "Sample with Gradle build system",
            new TestCompiledAsGroovyMessage(
                "org.codehaus.gmavenplus:gmavenplus-plugin:1.4:testCompile",
                BuildTool.GRADLE,
                null,
                Arrays.asList(
                    "[ERROR] /home/Project/src/test/java/com/example/FooTest.java: 11: error message;",
                    "[ERROR]    solution: bar",
                    "[ERROR]    message continued")))
        .addSample(
            "Sample with Unknown build system",
            new TestCompiledAsGroovyMessage(
                "org.codehaus.gmavenplus:gmavenplus-plugin:1.4:testCompile",
                BuildTool.UNKNOWN,
                null,
                Collections.emptyList()))
        .build();
  }
}
