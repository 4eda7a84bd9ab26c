/*
 * Signals that no supported build system was detected. The message carries no data and offers no
 * refactoring.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/** No supported build system found. */
public class BuildSystemNoneFoundMessage extends EnvironmentMessage implements NotRefactorable {

  /**
   * A single stateless instance covers every form this message can take.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new BuildSystemNoneFoundMessage());
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Can't find any build system";
  }
}
