/*
 * Reports failed authentication during coverage report upload; it holds no state, so its fallback
 * text is fixed and its single sample is a plain new instance.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class IncorrectCredentialsMessage extends EnvironmentMessage implements NotRefactorable {

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Authentication stopped while uploading coverage reports because username or password are incorrect";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new IncorrectCredentialsMessage());
  }
}
