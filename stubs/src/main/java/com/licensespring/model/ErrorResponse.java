package com.licensespring.model;

/** STAND-IN for the licence SDK (not served by Maven Central):  the error body of a refused request. */
public final class ErrorResponse {
  private final String code;
  private final String message;

  public ErrorResponse(String code, String message) {
    this.code = code;
    this.message = message;
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
