package com.zalviren.fuzztest.shared.proxy.spring;

/** Used to proxy http status codes. */
public enum HttpStatus {
  /**
   * Names follow HTTP reason phrases. Only these statuses are representable.
   */
  OK, FOUND, NOT_FOUND, FORBIDDEN, NO_CONTENT, ACCEPTED, CREATED, UNAUTHORIZED,
  INTERNAL_SERVER_ERROR
}
