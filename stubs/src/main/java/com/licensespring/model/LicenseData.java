package com.licensespring.model;

import java.util.List;

/** STAND-IN for the licence SDK (not served by Maven Central):  what the server granted with a licence. */
public final class LicenseData {
  private final LicenseType licenseType;
  private final List<LicenseFeature> productFeatures;

  public LicenseData(LicenseType licenseType, List<LicenseFeature> productFeatures) {
    this.licenseType = licenseType;
    this.productFeatures = productFeatures;
  }

  public LicenseType getLicenseType() {
    return licenseType;
  }

  public List<LicenseFeature> getProductFeatures() {
    return productFeatures;
  }
}
