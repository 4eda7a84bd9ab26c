package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;

/**
 * Message that signals that the code under test is using a class that is part of the unsupported
 * Virtual Threads API.
 */
public class VirtualThreadsMessage extends LimitationMessage implements NotRefactorable {

  /**
   * The text is fixed and the message has no fields, so one sample covers it.
   */
  @Override
  public String getFallbackMessage() {
    return "Unsupported Virtual Threads call detected";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new VirtualThreadsMessage());
  }
}
