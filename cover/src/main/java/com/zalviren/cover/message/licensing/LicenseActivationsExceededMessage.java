/*
 * License message for too many activations, recording the allowed and current activation counts as
 * public ints that the fixed fallback text does not show.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LicenseActivationsExceededMessage extends LicenseMessage implements NotRefactorable {

  public final int maxActivationCount;
  public final int currentActivationCount;

  public LicenseActivationsExceededMessage(
      @JsonProperty("maxActivationCount") int maxActivationCount,
      @JsonProperty("currentActivationCount") int currentActivationCount) {
    this.maxActivationCount = maxActivationCount;
    this.currentActivationCount = currentActivationCount;
  }

  /**
   * The no-argument form leaves both counts at zero; the sample instead uses 1 and 1, where the
   * current count equals the maximum.
   */
  public LicenseActivationsExceededMessage() {
    this.maxActivationCount = 0;
    this.currentActivationCount = 0;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "The number of activations has exceeded the limit allowed by the license";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new LicenseActivationsExceededMessage(1, 1));
  }
}
