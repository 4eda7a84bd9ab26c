package com.licensespring.model.exceptions.validation;

import com.licensespring.model.exceptions.LicenseSpringException;

/** STAND-IN for the licence SDK (not served by Maven Central):  a feature has no consumptions left. */
public class ConsumptionException extends LicenseSpringException {
  public ConsumptionException(String message) {
    super(message);
  }
}
