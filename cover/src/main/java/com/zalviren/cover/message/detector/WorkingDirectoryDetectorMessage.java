/*
 * Progress message reporting a detected working directory and where it came from. Both values are
 * serialized, and both appear in the fallback text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

public class WorkingDirectoryDetectorMessage extends ProgressInfoMessage
    implements NotRefactorable {

  /**
   * May be null, as set by the no-argument constructor. It is exempt from the package's non-null
   * default for parameters.
   */
  @Nullable
  public final Path workingDirectory;
  @AllowedString public final String location;

  public WorkingDirectoryDetectorMessage(
      @JsonProperty("workingDirectory") Path workingDirectory,
      @JsonProperty("location") String location) {
    this.workingDirectory = workingDirectory;
    this.location = location;
  }

  /**
   * Builds a message with no directory and an empty location, used by the first sample.
   */
  public WorkingDirectoryDetectorMessage() {
    this.workingDirectory = null;
    this.location = "";
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // The no-argument form yields "Detected working directory null from ". A set directory shows
    // its absolute path followed by " from location".
    return "Detected working directory " + workingDirectory + " from " + location;
  }

  /**
   * Samples cover an empty message and one with both an absolute path and a location.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with no working directory or location",
            new WorkingDirectoryDetectorMessage())
        .addSample(
            "Sample with working directory and location",
            new WorkingDirectoryDetectorMessage(
                Paths.get("path/to/file").toAbsolutePath(), "location"))
        .build();
  }
}
