package com.zalviren.cover.utils;

import java.nio.file.Path;

/** The versions the checks of a project compare against, and where the licence is kept. */
public final class VersionConstants {
  private VersionConstants() {}

  /** The licence directory: {@code license} in the user's home directory of the product. */
  public static Path getLicenseDirectory() {
    return DefaultConfiguration.getUserHomeDiffblueDirectory().resolve("license");
  }
}
