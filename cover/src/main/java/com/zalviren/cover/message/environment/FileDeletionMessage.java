/*
 * Reports that a file could not be deleted, carrying its path and the IOException behind the
 * failure.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileDeletionMessage extends EnvironmentMessage implements NotRefactorable {

  public final Path path;

  public FileDeletionMessage(@JsonProperty("path") Path path,
      @JsonProperty("cause") IOException cause) {
    this.path = path;
    // The cause is passed to the inherited initCause rather than kept in a field. JSON provides it
    // under "cause".
    this.initCause(cause);
  }

  @JsonIgnore
  public Path getPath() {
    return this.path;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // The text is fixed and omits the path, which is available from getPath.
    return "Cannot delete file";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
        new FileDeletionMessage(Paths.get(System.getProperty("java.io.tmpdir")),
            new IOException("dummy IO Exception")));
  }

}
