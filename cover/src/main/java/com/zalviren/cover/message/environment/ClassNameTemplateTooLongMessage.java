/*
 * Reports a class name template that is too long. The template is kept so the fallback text can
 * quote it back inside single quotes.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Class name template is too long. */
public class ClassNameTemplateTooLongMessage extends EnvironmentMessage implements NotRefactorable {

  @AllowedString public final String template;

  /**
   * No length check happens here; the constructor stores whatever template it is given.
   */
  public ClassNameTemplateTooLongMessage(@JsonProperty("template") String template) {
    this.template = template;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Too long class name template: '" + template + "'";
  }

  static BaseMessageSamples samples() {

    // The sample is a long literal ending in the ${CLASS_NAME} placeholder.
    return BaseMessageSamples.of(new ClassNameTemplateTooLongMessage("Loooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooong${CLASS_NAME}"));
  }
}
