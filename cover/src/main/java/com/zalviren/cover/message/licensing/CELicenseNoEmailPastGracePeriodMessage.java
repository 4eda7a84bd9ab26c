/*
 * License message carrying a license key, a distinctId and an ijVersion string as public fields,
 * each bound from the JSON property named on its constructor parameter, while the fallback text
 * stays fixed and mentions none of them.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CELicenseNoEmailPastGracePeriodMessage extends LicenseMessage
    implements NotRefactorable {
  @AllowedString public final String licenseKey;
  @AllowedString public final String distinctId;
  @AllowedString public final String ijVersion;

  public CELicenseNoEmailPastGracePeriodMessage(
      @JsonProperty("licenseKey") String licenseKey,
      @JsonProperty("distinctId") String distinctId,
      @JsonProperty("ijVersion") String ijVersion) {
    this.licenseKey = licenseKey;
    this.distinctId = distinctId;
    this.ijVersion = ijVersion;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Licenses for Cover Plugin Community Edition require verification.";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
        new CELicenseNoEmailPastGracePeriodMessage("AAAA-BBBB-CCCC-DDDD", "foo-user-123", "2024.1"));
  }
}
