package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

// Identifies the case when the method is entirely absent from the traces.
public class MethodNotInTraceMessage extends LimitationMessage implements NotRefactorable {

  /**
   * There are no fields and no cause, so every instance renders the same fixed text.
   */
  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Method not in trace";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new MethodNotInTraceMessage());
  }
}
