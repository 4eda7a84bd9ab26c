/*
 * Reports that the root Gradle project could not be found. It carries no data and offers no
 * refactoring.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class GradleRootNotFoundMessage extends EnvironmentMessage implements NotRefactorable {

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Diffblue Cover cannot find the root gradle project.";
  }

  /**
   * The sample needs no arguments, since the message has no fields.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new GradleRootNotFoundMessage());
  }
}
