/*
 * Fatal report-writing error that keeps the destination path and the throwable behind the failure,
 * and names the file in its fallback text.
 */
package com.zalviren.cover.message.coveragereport;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Error writing report file */
public class CoverageReportWritingMessage extends FatalCoverageReportingMessage
    implements ShouldBeRefactorable {
  public final Path destinationFile;

  public CoverageReportWritingMessage(
      @JsonProperty("destinationFile") Path destinationFile, @JsonProperty("cause") Throwable cause) {
    this.destinationFile = destinationFile;
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // Calls toAbsolutePath, so destinationFile must be non-null; a relative path such as a is
    // resolved against the working directory, giving that directory followed by a.
    return "Failed to write report file " + this.destinationFile.toAbsolutePath();
  }

  static BaseMessageSamples samples() {
    Path testFile = Paths.get("a").toAbsolutePath();
    return BaseMessageSamples.of(
        new CoverageReportWritingMessage(testFile, new IOException("Example cause")));
  }
}
