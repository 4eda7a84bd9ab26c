/*
 * Reports a JaCoCo command that ran but ended with a non-zero exit code, so unlike the
 * execution-failure message it holds only the command text and no cause.
 */
package com.zalviren.cover.message.coveragereport;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Error executing some JaCoCo command (non-zero exit code) */
public class CoverageCommandNonZeroMessage extends CoverageReportingMessage
    implements ShouldBeRefactorableRequiresRefinement {

  @AllowedString public final String jacocoCommand;

  /**
   * jacocoCommand is not marked Nullable, so under the package's non-null default a caller must
   * pass a value.
   */
  public CoverageCommandNonZeroMessage(@JsonProperty("jacocoCommand") String jacocoCommand) {
    this.jacocoCommand = jacocoCommand;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "JaCoCo command failed";
  }

  static BaseMessageSamples samples() {
    String jacocoCommand = "mvn clean test jacoco:report";
    return BaseMessageSamples.of(new CoverageCommandNonZeroMessage(jacocoCommand));
  }
}
