/*
 * License message for a failure to encrypt license file data, recording a JavaVersion as a public
 * field alongside a fixed fallback text.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LicenseEncryptionMessage extends LicenseMessage implements NotRefactorable {

  public final JavaVersion javaVersion;

  public LicenseEncryptionMessage(@JsonProperty("javaVersion") JavaVersion javaVersion) {
    this.javaVersion = javaVersion;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Failed to encrypt data for licensefile.";
  }

  static BaseMessageSamples samples() {
    // The sample version comes from JavaVersion.parseString applied to a fixed version string.
    return BaseMessageSamples.of(new LicenseEncryptionMessage(JavaVersion.parseString("1.8.0_144")));
  }
}
