package com.zalviren.fuzztest.shared.proxy.mockito;

/**
 * Failure to create a static mock for a class; the cause is the library's own error.
 */
public class MockStaticException extends RuntimeException {
  private final String className;

  public MockStaticException(String className, Throwable cause) {
    super(cause);
    this.className = className;
  }

  public String getClassName() {
    return className;
  }
}
