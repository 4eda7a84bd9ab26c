/*
 * Reports a JaCoCo report file that could not be used, storing the file path and attaching the
 * underlying Throwable as the cause through initCause.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class JacocoReportFileMessage extends EnvironmentMessage implements NotRefactorable {

  public final Path file;

  public JacocoReportFileMessage(@JsonProperty("file") Path file, @JsonProperty("cause") Throwable cause) {
    this.file = file;
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // Only the path enters the fallback text; the cause's detail, such as File not found in the
    // sample, is not included.
    return "Invalid JaCoCo report file: " + this.file;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new JacocoReportFileMessage(Paths.get("path/to/trace/file").toAbsolutePath(), new IOException("File not found")));
  }
}
