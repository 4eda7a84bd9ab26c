/*
 * Progress message with no fields of its own that reports a rejected depth value. Its fallback
 * text is fixed, so one sample is enough.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class PatchPlusInvalidDepthMessage extends ProgressInfoMessage
    implements NotRefactorable {

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Depth should be a positive number (including 0)";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new PatchPlusInvalidDepthMessage());
  }
}
