/*
 * Reports a failure to load an execution trace file. It keeps the file's path for the fallback
 * text and attaches the underlying failure through initCause, and Jackson reads both from the
 * "traceFile" and "cause" keys.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Cannot load the execution trace file.
 */
public class TraceLoadingMessage extends EnvironmentMessage implements NotRefactorable {

  /**
   * The absolute path to the trace file we are trying to load.
   */
  public final Path traceFile;

  public TraceLoadingMessage(@JsonProperty("traceFile") Path traceFile,
                             @JsonProperty("cause") Throwable cause) {
    super();
    this.traceFile = traceFile;
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Failed to load execution trace from " + traceFile;
  }

  static BaseMessageSamples samples() {
    // The sample path is "a" resolved against the current working directory, giving text such as
    // "Failed to load execution trace from /cwd/a".
    Path traceDir = Paths.get("a").toAbsolutePath();
    return BaseMessageSamples.of(new TraceLoadingMessage(traceDir, new IOException()));
  }
}
