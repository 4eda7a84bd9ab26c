/*
 * Reports a failure to insert a test into a newly created test Java file, storing the file's path
 * and attaching the underlying Throwable as the cause.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class InsertTestMessage extends EnvironmentMessage implements NotRefactorable {

  public final Path testFile;

  public InsertTestMessage(
      @JsonProperty("testFile") Path testFile, @JsonProperty("cause") Throwable cause) {
    this.testFile = testFile;
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // Resolves testFile against the current working directory with toAbsolutePath, so a relative
    // path such as my/test/file.java is shown in full; testFile must be non-null here.
    return "Failed to insert a test into the created test Java file '"
        + testFile.toAbsolutePath()
        + "'";
  }

  static BaseMessageSamples samples() {
    Path testFile = Paths.get("my/test/file.java").toAbsolutePath();
    return BaseMessageSamples.of(new InsertTestMessage(testFile, new IOException()));
  }
}
