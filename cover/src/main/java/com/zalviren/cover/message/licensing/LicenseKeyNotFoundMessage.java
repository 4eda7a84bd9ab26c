/*
 * License message for a key that matches no license; it has no fields, so its fallback text, which
 * asks whether the key was entered correctly, is always the same.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class LicenseKeyNotFoundMessage extends LicenseMessage implements NotRefactorable {
  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "The license is not found - have you entered the key correctly?";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new LicenseKeyNotFoundMessage());
  }
}
