package com.licensespring.model;

/** STAND-IN for the licence SDK (not served by Maven Central):  a feature of a licence and its consumptions. */
public final class LicenseFeature {
  private final String code;
  private final int maxConsumption;
  private final int totalConsumptions;

  public LicenseFeature(String code, int maxConsumption, int totalConsumptions) {
    this.code = code;
    this.maxConsumption = maxConsumption;
    this.totalConsumptions = totalConsumptions;
  }

  public String getCode() {
    return code;
  }

  public Integer getMaxConsumption() {
    return maxConsumption;
  }

  public Integer getTotalConsumptions() {
    return totalConsumptions;
  }
}
