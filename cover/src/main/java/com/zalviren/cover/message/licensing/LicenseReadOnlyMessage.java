/*
 * License message for a read-only license that needs write permission, holding the license file
 * path, possibly null, and a fixed fallback text.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

public class LicenseReadOnlyMessage extends LicenseMessage implements NotRefactorable {

  /**
   * Unlike the path fields of the sibling messages, this one is not final, so it can be reassigned
   * after construction.
   */
  public Path licenseFilePath;

  public LicenseReadOnlyMessage(@Nullable @JsonProperty("licenseFilePath") Path licenseFilePath) {
    this.licenseFilePath = licenseFilePath;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "The license is read-only - write permission required!";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
        new LicenseReadOnlyMessage(Paths.get("/read/only/path").toAbsolutePath()));
  }
}
