/*
 * License message for failed certificate checks when connecting to the licensing server, built
 * either with no cause or with one passed on to initCause.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LicenseServerCertificateMessage extends LicenseMessage implements NotRefactorable {
  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Certificate checks failed connecting to the licensing server";
  }

  public LicenseServerCertificateMessage() {}

  public LicenseServerCertificateMessage(@JsonProperty Throwable cause) {
    initCause(cause);
  }

  static BaseMessageSamples samples() {
    // The sample uses the no-argument form, so it carries no cause.
    return BaseMessageSamples.of(new LicenseServerCertificateMessage());
  }
}
