/*
 * Records a failed JaCoCo command run together with the throwable that caused it. Jackson rebuilds
 * it through the constructor from the jacocoCommand and cause properties, and the fallback text is
 * fixed, so it shows neither value.
 */
package com.zalviren.cover.message.coveragereport;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

import javax.annotation.Nullable;

/** Error executing some JaCoCo command */
public class CoverageCommandExecutionMessage extends CoverageReportingMessage
    implements ShouldBeRefactorableRequiresRefinement {

  @AllowedString public final String jacocoCommand;

  public CoverageCommandExecutionMessage(
      @JsonProperty("jacocoCommand") @Nullable String jacocoCommand,
      @JsonProperty("cause") Throwable cause) {
    this.jacocoCommand = jacocoCommand;
    // The cause is kept only through the inherited initCause, not in a field of this class, and
    // jacocoCommand may be null.
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "JaCoCo command failed";
  }

  static BaseMessageSamples samples() {
    String jacocoCommand = "mvn clean test jacoco:report";
    return BaseMessageSamples.of(
        new CoverageCommandExecutionMessage(jacocoCommand, new IOException()));
  }
}
