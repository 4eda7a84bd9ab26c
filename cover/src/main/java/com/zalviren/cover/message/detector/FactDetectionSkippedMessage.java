/*
 * Marks a skipped fact detection with no data and the fixed text Skipped; as a DetectionMessage it
 * inherits the setting that turns off trace-log stack traces.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/** Detection of a fact was skipped */
public class FactDetectionSkippedMessage extends DetectionMessage
    implements NotRefactorable {

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Skipped";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new FactDetectionSkippedMessage());
  }
}
