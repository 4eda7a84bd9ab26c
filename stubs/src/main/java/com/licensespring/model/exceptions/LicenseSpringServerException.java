package com.licensespring.model.exceptions;

import com.licensespring.model.ErrorResponse;

/** STAND-IN for the licence SDK (not served by Maven Central):  the licence server refused a request. */
public class LicenseSpringServerException extends LicenseSpringException {
  private final ErrorResponse serverError;

  public LicenseSpringServerException(ErrorResponse serverError) {
    super(serverError.getCode() + ": " + serverError.getMessage());
    this.serverError = serverError;
  }

  public ErrorResponse getServerError() {
    return serverError;
  }
}
