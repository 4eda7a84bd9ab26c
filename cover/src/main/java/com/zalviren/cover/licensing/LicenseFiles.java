package com.zalviren.cover.licensing;

import com.zalviren.cover.utils.VersionConstants;

import java.nio.file.Path;

/**
 * The files of the licence in the licence directory: the one the licence SDK keeps the activated
 * licence in, and the one an offline licence is delivered in.
 */
public final class LicenseFiles {
  private LicenseFiles() {}

  public static Path getLicensePath() {
    return VersionConstants.getLicenseDirectory().resolve("license.key");
  }

  public static Path getOfflineLicenseFile() {
    return VersionConstants.getLicenseDirectory().resolve("license-offline.lic");
  }
}
