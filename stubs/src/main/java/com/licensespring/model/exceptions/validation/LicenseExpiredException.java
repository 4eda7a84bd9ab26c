package com.licensespring.model.exceptions.validation;

import com.licensespring.model.exceptions.LicenseSpringException;

/** STAND-IN for the licence SDK (not served by Maven Central):  the licence has expired. */
public class LicenseExpiredException extends LicenseSpringException {
  public LicenseExpiredException() {
    super("License expired");
  }
}
