/*
 * License message for an invalid offline mode state, recording the offline license directory,
 * possibly null, in a public final field; the fallback text tells the user to remove that
 * directory and restart the IDE.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

public class OfflineModeInvalidStateMessage extends LicenseMessage implements NotRefactorable {
  public final Path offlineLicenseDirectory;

  public OfflineModeInvalidStateMessage(
      @Nullable @JsonProperty("offlineLicenseDirectory") Path offlineLicenseDirectory) {
    this.offlineLicenseDirectory = offlineLicenseDirectory;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Delete the offline directory, shut down and restart your IDE to load the license manager in online mode";
  }

  static BaseMessageSamples samples() {
    // The sample directory is built from a fixed string and made absolute, without touching the
    // disk.
    return BaseMessageSamples.of(
        new OfflineModeInvalidStateMessage(Paths.get("/DIFFBLUE/ONLINE_DIR").toAbsolutePath()));
  }
}
