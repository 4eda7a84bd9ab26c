/*
 * License message for a local license file that cannot be verified, keeping that file's path,
 * which may be null, in a public final field while its fallback text stays fixed.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

public class LicenseVerificationMessage extends LicenseMessage implements NotRefactorable {

  public final Path licenseFilePath;

  public LicenseVerificationMessage(
      @Nullable @JsonProperty("licenseFilePath") Path licenseFilePath) {
    this.licenseFilePath = licenseFilePath;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "The local license file cannot be verified.";
  }

  static BaseMessageSamples samples() {
    // Paths.get and toAbsolutePath only build the path, so the sample file need not exist.
    return BaseMessageSamples.of(
        new LicenseVerificationMessage(Paths.get("/path/to/nowhere").toAbsolutePath()));
  }
}
