/*
 * Licensing message raised when offline activation is attempted with a license that lacks offline
 * support. It carries the license edition name and the offline license directory so that a
 * renderer can name both, while getFallbackMessage returns fixed text that uses neither value.
 * samples() supplies one example instance, whose directory is made absolute.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * When offline activation is attempted with a license that does not support
 * offline activation.
 */
public class OfflineModeNotSupportedMessage extends LicenseMessage
  implements NotRefactorable {

  @AllowedString
  public String licenceEdition;
  public Path offlineLicenseDirectory;

  /**
   * When a message is read back, Jackson binds the JSON properties licenceEdition and
   * offlineLicenseDirectory to these parameters.
   */
  public OfflineModeNotSupportedMessage(
    @JsonProperty("licenceEdition") String licenceEdition,
    @JsonProperty("offlineLicenseDirectory") Path offlineLicenseDirectory) {
    this.licenceEdition = licenceEdition;
    this.offlineLicenseDirectory = offlineLicenseDirectory;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "This license does not support offline mode, "
      + "delete the offline license directory";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
      new OfflineModeNotSupportedMessage(
        "Community Edition",
        Paths.get("/.diffblue/offline").toAbsolutePath()
      )
    );
  }

}
