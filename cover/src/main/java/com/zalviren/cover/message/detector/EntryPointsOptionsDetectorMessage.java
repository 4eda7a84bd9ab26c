/*
 * Progress message naming an entry-point option by a free-text label and the path it points to,
 * both shown in the fallback text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Entry points options being used */
public class EntryPointsOptionsDetectorMessage extends ProgressInfoMessage
    implements NotRefactorable {

  @AllowedString public final String entryPoint;
  public final Path path;

  public EntryPointsOptionsDetectorMessage(
      @JsonProperty("entryPoint") String entryPoint, @JsonProperty("path") Path path) {
    this.entryPoint = entryPoint;
    this.path = path;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // Joins label and path with a colon; the sample gives Using patch file: followed by the
    // absolute form of path/to/file, since the path is made absolute before construction.
    return "Using " + this.entryPoint + ": " + this.path;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
        new EntryPointsOptionsDetectorMessage("patch file", Paths.get("path/to/file")
            .toAbsolutePath()));
  }
}
