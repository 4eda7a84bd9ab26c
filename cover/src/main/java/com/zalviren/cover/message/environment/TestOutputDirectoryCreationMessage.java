/*
 * Reports a failure to create the directory for generated tests. It keeps that directory's path
 * and attaches the underlying failure through initCause, and Jackson reads both from the
 * "testOutputDirectory" and "cause" keys.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Cannot create the output directory for generated tests.
 */
public class TestOutputDirectoryCreationMessage extends EnvironmentMessage
    implements NotRefactorable {
  /**
   * The (absolute) path to the directory where generated tests are placed.
   */
  public final Path testOutputDirectory;

  public TestOutputDirectoryCreationMessage(
      @JsonProperty("testOutputDirectory") Path testOutputDirectory,
      @JsonProperty("cause") Throwable cause) {
    super();
    this.testOutputDirectory = testOutputDirectory;
    // The cause is attached after super() because the no-argument super call takes none.
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Failed to create test output directory in '" + testOutputDirectory + "'";
  }

  static BaseMessageSamples samples() {
    // The path resolves against the current working directory, so the sample text reads like
    // "Failed to create test output directory in '/cwd/my/test'".
    Path testFile = Paths.get("my/test").toAbsolutePath();
    return BaseMessageSamples.of(new TestOutputDirectoryCreationMessage(testFile, new IOException()));
  }
}
