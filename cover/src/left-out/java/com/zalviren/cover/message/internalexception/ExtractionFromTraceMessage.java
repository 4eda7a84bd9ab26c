/*
 * Reports an internal error tied to one invocation index, kept as a field, with an optional
 * exception set as the throwable cause. samples() shows both the case with a cause and the case
 * without one.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class ExtractionFromTraceMessage extends InternalMessage implements NotRefactorable {

  public final int invocationIndex;

  public ExtractionFromTraceMessage(@JsonProperty("invocationIndex") int invocationIndex,
                                    @JsonProperty("cause") @Nullable Throwable e) {
    this.invocationIndex = invocationIndex;
    // A null cause is accepted, as the second sample shows, and leaves getCause() returning null.
    this.initCause(e);
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
            .addSample("Sample with cause", new ExtractionFromTraceMessage(783473, new NullPointerException()))
            .addSample("Sample with no cause", new ExtractionFromTraceMessage(783473, null))
            .build();
  }
}
