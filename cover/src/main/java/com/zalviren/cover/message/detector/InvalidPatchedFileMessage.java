/*
 * Reports that a file path could not be found in a supplied patch file. The path is the message's
 * JSON payload, and the fallback text embeds it.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

public class InvalidPatchedFileMessage extends ProgressInfoMessage implements NotRefactorable {

  public final Path path;

  public InvalidPatchedFileMessage(@JsonProperty("absoluteFilePath") Path path) {
    this.path = path;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // Concatenation uses the path's toString, so a null path would print as the word null.
    return "Diffblue cover was unable to find " + path + " in the patch file you have provided";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
        new InvalidPatchedFileMessage(Paths.get("path/to/file").toAbsolutePath()));
  }
}
