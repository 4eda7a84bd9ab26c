/*
 * Reports an unsupported build project with no fields and fixed text; it extends BaseMessage
 * directly, not the progress or detection bases used nearby.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class BuildProjectUnsupportedMessage extends BaseMessage implements NotRefactorable {

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Build project unsupported";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new BuildProjectUnsupportedMessage());
  }
}
