/*
 * Holds an optional cause and a fixed fallback text; the no-argument and cause-taking constructors
 * differ only in whether initCause is called.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

// generic catch all for unexpected license exceptions
public class LicenseUnexpectedMessage extends LicenseMessage implements NotRefactorable {
  public LicenseUnexpectedMessage() {}

  public LicenseUnexpectedMessage(@JsonProperty Throwable cause) {
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Unexpected licensing exception";
  }

  static BaseMessageSamples samples() {
    // The sample is built without a cause, so the cause-taking constructor has no sample of its
    // own.
    return BaseMessageSamples.of(new LicenseUnexpectedMessage());
  }
}
