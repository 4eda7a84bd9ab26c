/*
 * License message for a corrupted local license file, holding the file's path, which may be null,
 * while the fallback text stays fixed.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

public class LicenseCorruptedMessage extends LicenseMessage implements NotRefactorable {

  public final Path licenseFilePath;

  public LicenseCorruptedMessage(@Nullable @JsonProperty("licenseFilePath") Path licenseFilePath) {
    this.licenseFilePath = licenseFilePath;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "The local license file was corrupted.";
  }

  static BaseMessageSamples samples() {
    // The sample path is made absolute with toAbsolutePath, which resolves it against the working
    // directory when the path has no root.
    return BaseMessageSamples.of(
        new LicenseCorruptedMessage(Paths.get("/path/to/nowhere").toAbsolutePath()));
  }
}
