package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Cannot create the target directory (or one of its parent directories) to write output files into.
 */
public class TargetDirectoryCreationMessage extends EnvironmentMessage implements NotRefactorable {
  /**
   * The (absolute) path of a directory we were unable to create.
   */
  public final Path workingDirectory;

  /**
   * The cause is attached with initCause. The fallback text names only the directory, not the
   * cause.
   */
  public TargetDirectoryCreationMessage(
      @JsonProperty("workingDirectory") Path workingDirectory,
      @JsonProperty("cause") Throwable cause) {
    super();
    this.workingDirectory = workingDirectory;
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Failed to create target directory in '" + workingDirectory + "'";
  }

  /**
   * toAbsolutePath resolves against the current working directory, so the sample path text varies
   * with where it runs.
   */
  static BaseMessageSamples samples() {
    Path testFile = Paths.get("my/test").toAbsolutePath();
    return BaseMessageSamples.of(new TargetDirectoryCreationMessage(testFile, new IOException()));
  }
}
