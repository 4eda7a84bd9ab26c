package com.zalviren.cover.message.coveragereport;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Error loading JaCoCo report (it isn't there)<br>
 * The JaCoCo report needs to be built into the project (likely requiring a project-specific
 * choice).
 */
public class NoCoverageReportMessage extends CoverageReportingMessage
    implements NotRefactorable {
  /**
   * This is non-fatal and NotRefactorable. The report has to be set up in the project itself.
   */
  public final Path jacocoReport;

  public NoCoverageReportMessage(@JsonProperty("jacocoReport") Path jacocoReport) {
    this.jacocoReport = jacocoReport;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // A relative report path is shown resolved against the working directory when this text is
    // built.
    return "Could not find report file " + this.jacocoReport.toAbsolutePath();
  }

  static BaseMessageSamples samples() {
    // The sample path is already absolute, so the fallback shows it unchanged.
    Path testFile = Paths.get("a").toAbsolutePath();
    return BaseMessageSamples.of(new NoCoverageReportMessage(testFile));
  }
}
