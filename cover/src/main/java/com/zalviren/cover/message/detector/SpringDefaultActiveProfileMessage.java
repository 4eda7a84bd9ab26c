/*
 * Progress message without fields of its own, noting that the default active Spring profile is in
 * use. Its fixed text needs a single sample.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class SpringDefaultActiveProfileMessage extends ProgressInfoMessage
    implements NotRefactorable {

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Default active Spring profile";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new SpringDefaultActiveProfileMessage());
  }
}
