/*
 * Represents a user-cancelled analysis as a field-less, non-refactorable environment message whose
 * fallback text reports that test creation was cancelled.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Signal that user cancelled analysis.
 */
public class AnalysisCancelledMessage extends EnvironmentMessage implements NotRefactorable {

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Test creation was cancelled";
  }

  /**
   * Supplies one default instance for the sample set; the class has no state, so one instance
   * covers every form it can take.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new AnalysisCancelledMessage());
  }
}
