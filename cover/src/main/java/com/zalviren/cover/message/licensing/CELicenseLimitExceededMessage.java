/*
 * License message for exceeding a community edition limit; it holds no data, so every instance
 * gives the same two-sentence fallback text, and samples() supplies a single instance.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class CELicenseLimitExceededMessage extends LicenseMessage implements NotRefactorable {

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "One of the limits imposed by the community edition license has been exceeded."
        + " One way to increase your allowance is to try our teams edition - you have been redirected there for your convenience.";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new CELicenseLimitExceededMessage());
  }
}
