package com.licensespring.model.exceptions;

/** STAND-IN for the licence SDK (not served by Maven Central):  a failure of the SDK. */
public class LicenseSpringException extends RuntimeException {
  public LicenseSpringException(String message) {
    super(message);
  }
}
