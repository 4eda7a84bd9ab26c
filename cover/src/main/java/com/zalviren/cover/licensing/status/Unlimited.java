package com.zalviren.cover.licensing.status;

/**
 * A license that is neither time nor consumption limited.
 */
public final class Unlimited implements LicenseStatus {

  public Unlimited() {}

  @Override
  public final String toString() {
    // Begins with a space, like the other LicenseStatus texts.
    return " is neither time nor consumption limited";
  }
}
