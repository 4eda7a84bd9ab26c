package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

// Identifies the case when the method is not in the trace, but the trace is incomplete.
public class MethodNotInIncompleteTraceMessage extends LimitationMessage
  implements NotRefactorable {

  /**
   * There are no fields, so the text is fixed. It differs from MethodNotInTraceMessage only in
   * noting that the trace is incomplete.
   */
  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Method not in trace, but trace incomplete";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new MethodNotInIncompleteTraceMessage());
  }
}
