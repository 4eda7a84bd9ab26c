package com.zalviren.cover.message.limitation;

import com.zalviren.cover.errors.DebugException;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Message to say that a test was found to be non deterministic. */
public class NonDeterministicMethodMessage extends LimitationMessage
    implements ShouldBeRefactorableRequiresRefinement {

  /**
   * Jackson rebuilds the message from the "cause" property. The cause is attached through
   * initCause rather than held in a field.
   */
  @JsonCreator
  public NonDeterministicMethodMessage(@JsonProperty("cause") Throwable cause) {
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Non deterministic test";
  }

  /**
   * The sample wraps a DebugException so that the sample set includes a message that carries a
   * cause.
   */
  static BaseMessageSamples samples() {
    DebugException cause =
        new DebugException(
            "dummy message",
            "Failed to replay TIR\n"
                + " (at step $42) : the flux capacitor wasn't initialize\n"
                + "<dummy TIR here>");
    return BaseMessageSamples.of(new NonDeterministicMethodMessage(cause));
  }
}
