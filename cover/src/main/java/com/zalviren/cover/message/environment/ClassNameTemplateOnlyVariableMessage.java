package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/** When user set the class name template that consists only of class name. */
public class ClassNameTemplateOnlyVariableMessage extends EnvironmentMessage
    implements NotRefactorable {

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // ${CLASS_NAME} is literal text in this Java string. It is not expanded or formatted here.
    return "Class name template consists only of ${CLASS_NAME}";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new ClassNameTemplateOnlyVariableMessage());
  }
}
