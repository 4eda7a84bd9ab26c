/*
 * License message for a failed connection to the licensing server; it can be created bare or with
 * a cause, and its fallback text is fixed either way.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LicenseServerConnectionMessage extends LicenseMessage implements NotRefactorable {
  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Cannot connect to the licensing server";
  }

  public LicenseServerConnectionMessage() {}

  public LicenseServerConnectionMessage(@JsonProperty Throwable cause) {
    initCause(cause);
  }

  static BaseMessageSamples samples() {
    // The sample has no cause attached.
    return BaseMessageSamples.of(new LicenseServerConnectionMessage());
  }
}
