/*
 * License message for a missing license file; with no fields, each instance reports the same fixed
 * fallback text and one default instance serves as the sample.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class LicenseFileNotFoundMessage extends LicenseMessage implements NotRefactorable {
  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Product is not licensed";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new LicenseFileNotFoundMessage());
  }
}
