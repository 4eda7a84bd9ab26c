/*
 * Limitation message reporting that every generated test threw a trivial exception. It keeps one
 * such exception as its cause, and the fallback text appends only the cause's class name, not its
 * message.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class NoNonThrowingInputsMessage extends LimitationMessage
  implements ShouldBeRefactorableRequiresRefinement {

  @JsonCreator
  public NoNonThrowingInputsMessage(@JsonProperty("cause") Throwable cause) {
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "No generated test that does not throw a trivial exception: " + getCauseClassName();
  }

  static BaseMessageSamples samples() {
    // A NullPointerException with no message is enough, since only the class name is shown.
    Exception cause = new NullPointerException();
    return BaseMessageSamples.of(new NoNonThrowingInputsMessage(cause));
  }
}
