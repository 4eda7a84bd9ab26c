/*
 * Describes a build tool problem using the same six parts as a failed project build: message,
 * command, output lines, error lines, exit code and cause. Five convenience constructors fill the
 * parts they don't receive with null or empty lists. Each of them delegates to the Jackson
 * constructor, which attaches the cause only when it is non-null. The fallback text renders all
 * six parts. The samples exercise every constructor.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Problem in build system, e.g. a build tool command that failed.
 */
public class BuildSystemMessage extends EnvironmentMessage
    implements ShouldBeRefactorableRequiresRefinement {

  @Nullable @AllowedString public final String message;

  @Nullable @AllowedString public final String command;

  public final List<String> stdOut;

  public final List<String> stdErr;

  @Nullable public final Integer exitCode;

  /**
   * Message-only form: command, exit code and cause become null, and both output lists are empty.
   */
  public BuildSystemMessage(String message) {
    this(message, null, Collections.emptyList(), Collections.emptyList(), null, null);
  }

  /**
   * The message is taken from the cause, so the cause must be non-null. An empty Optional command
   * becomes null, and the int exit code is boxed.
   */
  public BuildSystemMessage(int exitCode, Optional<String> command, Throwable cause) {
    this(
        cause.getMessage(),
        command.orElse(null),
        Collections.emptyList(),
        Collections.emptyList(),
        exitCode,
        cause);
  }

  /**
   * Captured-output form. There is no message or cause, so the fallback prints null for both.
   */
  public BuildSystemMessage(String command, List<String> stdOut, List<String> stdErr, int exitCode) {
    this(null, command, stdOut, stdErr, exitCode, null);
  }

  /**
   * The message is copied from the cause, which may have none: new RuntimeException() yields a
   * null message, as sample 6 shows.
   */
  public BuildSystemMessage(String command, Throwable cause) {
    this(
        cause.getMessage(),
        command,
        Collections.emptyList(),
        Collections.emptyList(),
        null,
        cause);
  }

  /**
   * Same as the command-and-cause form, but the command is left null.
   */
  public BuildSystemMessage(Throwable cause) {
    this(
        cause.getMessage(),
        null,
        Collections.emptyList(),
        Collections.emptyList(),
        null,
        cause);
  }

  @JsonCreator
  public BuildSystemMessage(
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
    // A null cause leaves nothing attached instead of passing null to initCause.
    if (cause != null) {
      initCause(cause);
    }
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // For sample 1, only Message carries text. Stdout and Stderr are empty strings from joining
    // empty lists. Command, Exit code and Cause print null.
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
   * The eight samples reach every convenience constructor, including causes with and without a
   * message.
   */
  static BaseMessageSamples samples() {

    return BaseMessageSamples.builder()
        .addSample("Sample instance 1", new BuildSystemMessage("Gradle fell over. Ugh."))
        .addSample(
            "Sample instance 2",
            new BuildSystemMessage(1, Optional.of("gradle build"), new RuntimeException("Gradle failed.")))
        .addSample(
            "Sample instance 3",
            new BuildSystemMessage(
                1, Optional.empty(), new RuntimeException("Gradle failed.")))
        .addSample(
            "Sample instance 4",
            new BuildSystemMessage(
                "gradle build",
                Arrays.asList("[INFO]  Something", "[WARN] terrible"),
                Arrays.asList("[ERROR]  happened.", "[ERROR] Ugh."), 1))
        .addSample(
            "Sample instance 5",
            new BuildSystemMessage("gradle build", new RuntimeException("Gradle failed.")))
        .addSample(
            "Sample instance 6",
            new BuildSystemMessage("gradle build", new RuntimeException()))
        .addSample("Sample instance 7", new BuildSystemMessage(new RuntimeException("Gradle failed.")))
        .addSample("Sample instance 8", new BuildSystemMessage(new RuntimeException()))
        .build();
  }
}
