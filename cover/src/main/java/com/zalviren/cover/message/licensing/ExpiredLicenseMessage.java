/*
 * License message for an expired license; it holds no fields, so its fallback text is fixed and
 * samples() needs only one default instance.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class ExpiredLicenseMessage extends LicenseMessage implements NotRefactorable {
  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "The license has expired";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new ExpiredLicenseMessage());
  }
}
