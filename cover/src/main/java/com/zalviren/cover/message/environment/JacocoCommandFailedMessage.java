/*
 * Reports that generating JaCoCo coverage failed; it carries no fields, so the fallback text is
 * fixed and the one sample is a bare instance.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class JacocoCommandFailedMessage extends EnvironmentMessage implements NotRefactorable {

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Failed generating JaCoCo coverage";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new JacocoCommandFailedMessage());
  }
}
