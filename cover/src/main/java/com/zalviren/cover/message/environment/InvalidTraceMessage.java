/*
 * Reports a trace file that could not be used, keeping its path and a free-text reason and
 * combining both into the fallback text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

public class InvalidTraceMessage extends EnvironmentMessage implements NotRefactorable {

  public final Path path;
  @AllowedString public final String reason;

  public InvalidTraceMessage(@JsonProperty("path") Path path, @JsonProperty("reason") String reason) {
    this.path = path;
    this.reason = reason;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // With the sample arguments this gives Invalid trace file: pathName=<absolute
    // path>/path/to/trace/file: further detail about this error; a null path prints as null.
    return "Invalid trace file: " + "pathName=" + path + ": " + reason;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new InvalidTraceMessage(Paths.get("path/to/trace/file").toAbsolutePath(), "further detail about this error"));
  }
}
