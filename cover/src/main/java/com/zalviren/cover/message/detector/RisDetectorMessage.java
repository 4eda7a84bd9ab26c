/*
 * Progress message about the default trace repository. Two flags and a directory form the JSON
 * payload, but the fallback text shows only the directory.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

public class RisDetectorMessage extends ProgressInfoMessage implements NotRefactorable {

  /**
   * The constructor takes this value from the JSON property named invalid.
   */
  public final boolean defaultTrace;
  public final boolean repository;
  /**
   * Shown in the fallback text through its toString, so a null directory would print as null.
   */
  public final Path directory;

  public RisDetectorMessage(
      @JsonProperty("invalid") boolean defaultTrace,
      @JsonProperty("repository") boolean repository,
      @JsonProperty("directory") Path directory) {
    this.defaultTrace = defaultTrace;
    this.repository = repository;
    this.directory = directory;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // Neither flag affects this text. Every sample reads "Using default trace repository at "
    // followed by the same absolute path.
    return "Using default trace repository at " + directory;
  }

  /**
   * One absolute path, resolved against the current working directory, is shared by three samples
   * that differ only in their flags.
   */
  static BaseMessageSamples samples() {
    Path path = Paths.get("path/to/file").toAbsolutePath();
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with no default trace or repository",
                        new RisDetectorMessage(false, false, path))
        .addSample("Sample with default trace", new RisDetectorMessage(true, false, path))
        .addSample("Sample with repository", new RisDetectorMessage(false, true, path))
        .build();
  }
}
