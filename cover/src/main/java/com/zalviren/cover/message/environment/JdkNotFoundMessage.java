/*
 * Reports that no JDK was found, carrying the JAVA_HOME path, which may be null, and the list of
 * paths that were searched. The fallback text spans three lines, and samples are built from the
 * running JVM's java.home with and without a home and paths.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class JdkNotFoundMessage extends EnvironmentMessage implements NotRefactorable {

  /**
   * Null means JAVA_HOME was not set; the fallback message prints not set in that case.
   */
  @Nullable public final Path jdkHome;

  public final List<Path> pathsChecked;

  public JdkNotFoundMessage(
      @Nullable @JsonProperty("jdkHome") Path jdkHome,
      @JsonProperty("pathsChecked") List<Path> pathsChecked) {
    this.jdkHome = jdkHome;
    this.pathsChecked = pathsChecked;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // With jdkHome null and an empty list this gives JDK not found, then JAVA_HOME=not set, then
    // Checked paths: [] on indented lines.
    return "JDK not found\n"
        + "  JAVA_HOME="
        + (jdkHome == null ? "not set" : jdkHome)
        + "\n"
        + "  Checked paths: "
        + pathsChecked;
  }

  static BaseMessageSamples samples() {
    String javaHome = System.getProperty("java.home");
    Path rtJar = Paths.get(javaHome, "lib", "rt.jar");
    Path jmods = Paths.get(javaHome, "jmods");
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with java home and paths",
            new JdkNotFoundMessage(Paths.get(javaHome), Arrays.asList(rtJar, jmods)))
        .addSample(
            "Sample with no java home and paths",
            new JdkNotFoundMessage(null, Arrays.asList(rtJar, jmods)))
        .addSample(
            "Sample with no java home and no paths",
            new JdkNotFoundMessage(null, Collections.emptyList()))
        .build();
  }
}
