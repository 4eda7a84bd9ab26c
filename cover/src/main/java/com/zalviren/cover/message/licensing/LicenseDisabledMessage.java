/*
 * License message for a license file marked disabled; it stores the file path, possibly null, as a
 * public final field and returns a fixed fallback text.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

public class LicenseDisabledMessage extends LicenseMessage implements NotRefactorable {

  public final Path licenseFilePath;

  public LicenseDisabledMessage(@Nullable @JsonProperty("licenseFilePath") Path licenseFilePath) {
    this.licenseFilePath = licenseFilePath;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "The license file was marked as disabled.";
  }

  static BaseMessageSamples samples() {
    // The sample passes the absolute form of a fixed path; building a Path does not check the
    // file, so nothing needs to exist there.
    return BaseMessageSamples.of(
        new LicenseDisabledMessage(Paths.get("/path/to/nowhere").toAbsolutePath()));
  }
}
