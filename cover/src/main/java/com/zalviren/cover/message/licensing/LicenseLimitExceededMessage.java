/*
 * License message for exceeding a license limit; unlike the community edition variant, its fixed
 * fallback text names no edition, and it carries no data.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class LicenseLimitExceededMessage extends LicenseMessage implements NotRefactorable {

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "One of the limits imposed by the license has been exceeded";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new LicenseLimitExceededMessage());
  }
}
