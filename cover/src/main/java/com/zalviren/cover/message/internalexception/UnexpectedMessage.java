/*
 * Wraps an internal failure that has no more specific message type, holding a free-text reason
 * that the fallback text appends to a fixed prefix, plus an optional cause.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class UnexpectedMessage extends InternalMessage implements NotRefactorable {
  /**
   * Set once by the constructor; getFallbackMessage concatenates it as is, so a null reason prints
   * as the word null.
   */
  @AllowedString public final String reason;

  public UnexpectedMessage(String reason) {
    // Delegates with a null cause, the same input as the second sample.
    this(reason, null);
  }

  public UnexpectedMessage(
      @JsonProperty("reason") String reason, @JsonProperty("cause") @Nullable Throwable cause) {
    this.reason = reason;
    initCause(cause);
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with cause",
            new UnexpectedMessage("Something went wrong.", new Exception("A test cause.")))
        .addSample("Sample with no cause", new UnexpectedMessage("Something went wrong.", null))
        .build();
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Unexpected error: " + reason;
  }
}
