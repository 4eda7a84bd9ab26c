/*
 * Limitation message for Spring components that could not be found. It holds only an optional
 * cause, whose name and message form the fallback text.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

// This event exists when we cannot find Spring components.
public class MissingSpringComponentMessage extends LimitationMessage implements NotRefactorable {

  /**
   * A null cause is accepted, as the no-cause sample shows; no other state is set.
   */
  @JsonCreator
  public MissingSpringComponentMessage(@JsonProperty("cause") @Nullable Throwable cause) {
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // Nothing else here describes the missing component, so the cause text is the only detail in
    // the message.
    return "Missing Spring component. Cause: " + getCauseNameAndMessage();
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
      .addSample("Sample with cause", new MissingSpringComponentMessage(new NullPointerException()))
      .addSample("Sample with no cause", new MissingSpringComponentMessage(null))
      .build();
  }
}
