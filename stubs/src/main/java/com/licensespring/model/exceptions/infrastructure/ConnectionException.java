package com.licensespring.model.exceptions.infrastructure;

import com.licensespring.model.exceptions.LicenseSpringException;

/** STAND-IN for the licence SDK (not served by Maven Central):  the licence server could not be reached. */
public class ConnectionException extends LicenseSpringException {
  public ConnectionException(String message) {
    super(message);
  }
}
