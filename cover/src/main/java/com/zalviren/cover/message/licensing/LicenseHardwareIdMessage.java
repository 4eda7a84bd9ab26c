/*
 * License message for a license that does not match this computer's hardware; it holds no data,
 * and its fixed fallback text tells the user to reactivate with a command.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class LicenseHardwareIdMessage extends LicenseMessage implements NotRefactorable {
  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Computer hardware has changed or the license does not belong to this computer. "
        + "Please reactivate your license using 'dcover activate'";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new LicenseHardwareIdMessage());
  }
}
