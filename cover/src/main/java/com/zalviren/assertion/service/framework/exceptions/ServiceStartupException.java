package com.zalviren.assertion.service.framework.exceptions;

/** The service process could not be started. */
public class ServiceStartupException extends RuntimeException {
  public ServiceStartupException(String message) {
    super(message);
  }

  public ServiceStartupException(String message, Throwable cause) {
    super(message, cause);
  }
}
