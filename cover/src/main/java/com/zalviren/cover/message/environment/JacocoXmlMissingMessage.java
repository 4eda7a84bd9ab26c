/*
 * Reports that the JaCoCo XML file is missing; with no fields, its fallback text is fixed and its
 * single sample is a bare instance.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class JacocoXmlMissingMessage extends EnvironmentMessage implements NotRefactorable {

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Missing JaCoCo XML file";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new JacocoXmlMissingMessage());
  }
}
