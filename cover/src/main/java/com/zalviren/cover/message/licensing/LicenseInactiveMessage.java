/*
 * License message for a license file marked inactive, keeping the file's path, possibly null, in a
 * public final field bound from the licenseFilePath JSON property.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

public class LicenseInactiveMessage extends LicenseMessage implements NotRefactorable {

  public final Path licenseFilePath;

  public LicenseInactiveMessage(@Nullable @JsonProperty("licenseFilePath") Path licenseFilePath) {
    this.licenseFilePath = licenseFilePath;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "The license file was marked as inactive.";
  }

  static BaseMessageSamples samples() {
    // The sample builds an absolute path from a fixed string; the file need not exist.
    return BaseMessageSamples.of(
        new LicenseInactiveMessage(Paths.get("/path/to/nowhere").toAbsolutePath()));
  }
}
