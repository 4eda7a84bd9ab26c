/*
 * Reports a failure to load one trace file, keeping its path as a field and the exception behind
 * it as the throwable cause. Jackson fills both from the "traceFile" and "cause" properties.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TraceLoadingMessage extends EnvironmentMessage implements NotRefactorable {

  public final Path traceFile;

  public TraceLoadingMessage(@JsonProperty("traceFile") Path traceFile,
                             @JsonProperty("cause") Throwable e) {
    this.traceFile = traceFile;
    this.initCause(e);
  }

  static BaseMessageSamples samples() {
    // Resolved against the working directory so the sample holds an absolute path.
    Path path = Paths.get("a").toAbsolutePath();
    return BaseMessageSamples.of(new TraceLoadingMessage(path, new IOException()));
  }
}
