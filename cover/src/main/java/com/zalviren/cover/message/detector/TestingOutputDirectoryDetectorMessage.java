/*
 * Progress message reporting a detected test output directory. The path is the JSON payload and is
 * shown in the fallback text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

public class TestingOutputDirectoryDetectorMessage extends ProgressInfoMessage
    implements NotRefactorable {

  public final Path file;

  public TestingOutputDirectoryDetectorMessage(@JsonProperty("file") Path file) {
    this.file = file;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // Uses the path's toString, so a null file would print as null.
    return "Detected a test output directory: " + file;
  }

  /**
   * The sample path is made absolute against the current working directory, so its text varies
   * with where it runs.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
        new TestingOutputDirectoryDetectorMessage(
            Paths.get("path/to/file").toAbsolutePath()));
  }
}
