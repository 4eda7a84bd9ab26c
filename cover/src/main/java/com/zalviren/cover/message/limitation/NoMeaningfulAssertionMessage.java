/*
 * Stateless limitation message reporting that no meaningful assertion could be produced. Its
 * fallback text is fixed, and its sample needs no arguments.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class NoMeaningfulAssertionMessage extends LimitationMessage
  implements ShouldBeRefactorableRequiresRefinement {

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "No meaningful assertion";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new NoMeaningfulAssertionMessage());
  }
}
