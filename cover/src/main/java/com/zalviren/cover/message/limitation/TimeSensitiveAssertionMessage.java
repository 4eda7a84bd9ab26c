/*
 * Flags that a generated test would depend on time-sensitive assertions. It holds no state, so
 * Jackson rebuilds it through the explicit no-argument constructor marked @JsonCreator, and its
 * fallback text is fixed.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;

/** Message to say that the test we would write relies on time sensitive assertions. */
public class TimeSensitiveAssertionMessage extends LimitationMessage
    implements ShouldBeRefactorableRequiresRefinement {

  @JsonCreator
  public TimeSensitiveAssertionMessage() {}

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Time sensitive assertion";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new TimeSensitiveAssertionMessage());
  }
}
