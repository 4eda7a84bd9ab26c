package com.zalviren.cover.licensing.model;

/** The features a licence can grant, by their code on the licence server. */
public enum LicenseCapability {
  CREATE_TESTS("create-tests"),
  OFFLINE_MODE("offline-mode"),
  HARDWARE_AGNOSTIC("hardware-agnostic");

  private final String code;

  LicenseCapability(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
