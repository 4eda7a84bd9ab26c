/*
 * Signals that project properties skip JaCoCo reporting. It holds no fields and extends the plain
 * coverage-reporting base rather than the fatal one, so it is not classed as fatal.
 */
package com.zalviren.cover.message.coveragereport;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

// Project properties user control to run JaCoCo reporting
public class MavenJacocoSkippedMessage extends CoverageReportingMessage
    implements ShouldBeRefactorable {

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Project properties set to skip JaCoCo";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new MavenJacocoSkippedMessage());
  }
}
