/*
 * Reports that sandboxing was switched off by the user, with a fixed fallback text and no state,
 * so one sample built with the no-argument constructor covers it.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/** Message to say that sandboxing has been disabled by user. */
public class SandboxingDisabledMessage extends LimitationMessage implements NotRefactorable {

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Sandboxing disabled by user";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new SandboxingDisabledMessage());
  }
}
