package com.licensespring.model;

/** STAND-IN for the licence SDK (not served by Maven Central):  the key a licence is activated with. */
public final class LicenseIdentity {
  private final String licenseKey;

  public LicenseIdentity(String licenseKey) {
    this.licenseKey = licenseKey;
  }

  public String getLicenseKey() {
    return licenseKey;
  }
}
