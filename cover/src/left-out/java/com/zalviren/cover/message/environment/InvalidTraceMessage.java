/*
 * Holds the path of a trace and a free-text reason it was rejected, both bound by Jackson from the
 * "path" and "reason" JSON properties; samples() supplies one example instance.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Tell the user their trace is corrupt. */
public class InvalidTraceMessage extends EnvironmentMessage implements NotRefactorable {

  public final Path path;
  @AllowedString
  public final String reason;

  public InvalidTraceMessage(@JsonProperty("path") Path path, @JsonProperty("reason") String reason) {
    this.path = path;
    this.reason = reason;
  }

  /**
   * The sample path is made absolute against the current working directory, so its text changes
   * with where it runs.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new InvalidTraceMessage(
            Paths.get("path/to/trace/file").toAbsolutePath(), "further detail about this error"));
  }
}
