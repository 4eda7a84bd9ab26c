/*
 * Describes a failed project build. It holds the error text, the command that was run, the
 * captured standard output and error lines, the exit code and an optional cause. The constructor
 * stores each value as given and attaches the cause only when it is non-null. getFallbackMessage
 * folds all six parts into a multi-line report. The samples drop each nullable or empty part in
 * turn.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Could not build the project with the specified command.
 */
public class BuildProjectFailedMessage extends EnvironmentMessage implements NotRefactorable {

  /**
   * May be null; String.format then prints the literal text null after the Message label.
   */
  @Nullable @AllowedString public final String message;

  @Nullable @AllowedString public final String command;

  /**
   * Must not be null, because getFallbackMessage streams over it. An empty list renders as nothing
   * after the Stdout label. The same holds for stdErr.
   */
  public final List<String> stdOut;

  public final List<String> stdErr;

  /**
   * Boxed so an unknown exit code can be represented as null.
   */
  @Nullable public final Integer exitCode;

  @JsonCreator
  public BuildProjectFailedMessage(
      @JsonProperty("message") @Nullable String message,
      @JsonProperty("command") @Nullable String command,
      @JsonProperty("stdOut") List<String> stdOut,
      @JsonProperty("stdErr") List<String> stdErr,
      @JsonProperty("exitCode") @Nullable Integer exitCode,
      @JsonProperty("cause") @Nullable Throwable cause) {
    this.message = message;
    this.command = command;
    this.stdOut = stdOut;
    this.stdErr = stdErr;
    this.exitCode = exitCode;
    // initCause is called only for a non-null cause. With null, no cause is attached, and the
    // report's Cause line shows whatever getCause returns.
    if (cause != null) {
      initCause(cause);
    }
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // Labelled lines are separated by a literal \n, while list entries are joined with
    // System.lineSeparator(). For example, the stdOut sample renders as "Stdout: [INFO]
    // Something", a platform line break, then "[WARN] terrible". On Windows the report therefore
    // mixes two line endings.
    return String.format(
        "An error occurred when using build system:\nMessage: %s\nCommand: %s\nStdout: %s\nStderr: %s\nExit code: %s\nCause: %s",
        message,
        command,
        stdOut.stream().collect(Collectors.joining(System.lineSeparator())),
        stdErr.stream().collect(Collectors.joining(System.lineSeparator())),
        exitCode,
        getCause());
  }

  /**
   * Six samples: one complete instance, then five that each drop one part (message, command,
   * output and error, exit code, cause). This way every null or empty path through the fallback
   * text gets rendered.
   */
  static BaseMessageSamples samples() {

    return BaseMessageSamples.builder()
        .addSample(
            "Sample instance with Gradle",
            new BuildProjectFailedMessage(
                "Gradle fell over. Ugh.",
                "./gradlew clean build",
                Arrays.asList("[INFO]  Something", "[WARN] terrible"),
                Arrays.asList("[ERROR]  happened.", "[ERROR] Ugh."),
                1,
                new RuntimeException("Gradle failed.")))
        .addSample(
            "Sample instance without message",
            new BuildProjectFailedMessage(
                null,
                "./gradlew clean build",
                Arrays.asList("[INFO]  Something", "[WARN] terrible"),
                Arrays.asList("[ERROR]  happened.", "[ERROR] Ugh."),
                1,
                new RuntimeException("Gradle failed.")))
        .addSample(
            "Sample instance without command",
            new BuildProjectFailedMessage(
                "Gradle fell over. Ugh.",
                null,
                Arrays.asList("[INFO]  Something", "[WARN] terrible"),
                Arrays.asList("[ERROR]  happened.", "[ERROR] Ugh."),
                1,
                new RuntimeException("Gradle failed.")))
        .addSample(
            "Sample instance without output and error",
            new BuildProjectFailedMessage(
                "Gradle fell over. Ugh.",
                "./gradlew clean build",
                Collections.emptyList(),
                Collections.emptyList(),
                1,
                new RuntimeException("Gradle failed.")))
        .addSample(
            "Sample instance without exit code",
            new BuildProjectFailedMessage(
                "Gradle fell over. Ugh.",
                "./gradlew clean build",
                Arrays.asList("[INFO]  Something", "[WARN] terrible"),
                Arrays.asList("[ERROR]  happened.", "[ERROR] Ugh."),
                null,
                new RuntimeException("Gradle failed.")))
        .addSample(
            "Sample instance without cause",
            new BuildProjectFailedMessage(
                "Gradle fell over. Ugh.",
                "./gradlew clean build",
                Arrays.asList("[INFO]  Something", "[WARN] terrible"),
                Arrays.asList("[ERROR]  happened.", "[ERROR] Ugh."),
                1,
                null))
        .build();
  }
}
