package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/** An info message to say that only a skeleton test was requested for a method. */
public class RequestedSkeletonTestsOnlyMessage extends LimitationMessage
    implements NotRefactorable {

  /**
   * The text is fixed. The message has no fields, so a single sample covers every case.
   */
  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "User requested a skeleton test for this method";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new RequestedSkeletonTestsOnlyMessage());
  }
}
