/*
 * License message for an offline license that has not been activated; it holds no data, and its
 * fixed fallback text names the command to run.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class OfflineLicenseNotActivatedMessage extends LicenseMessage implements NotRefactorable {
  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "The offline license has not been activate, run `dcover activate`";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new OfflineLicenseNotActivatedMessage());
  }
}
