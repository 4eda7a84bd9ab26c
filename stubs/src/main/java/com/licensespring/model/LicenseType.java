package com.licensespring.model;

/** STAND-IN for the licence SDK (not served by Maven Central):  the kinds of licence. */
public enum LicenseType {
  PERPETUAL,
  SUBSCRIPTION
}
