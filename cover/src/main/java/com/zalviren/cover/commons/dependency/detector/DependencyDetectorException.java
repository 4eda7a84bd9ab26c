package com.zalviren.cover.commons.dependency.detector;

/** General exception type that can be thrown by a {@link DependencyDetector}. */
public class DependencyDetectorException extends Exception {

  /**
   * Instantiates a new dependency detector exception.
   *
   * @param message the message
   */
  public DependencyDetectorException(String message) {
    super(message);
  }

  /**
   * Instantiates a new dependency detector exception.
   *
   * @param message the message
   * @param cause the cause
   */
  public DependencyDetectorException(String message, Throwable cause) {
    // Keeping the cause leaves the underlying failure, such as an IOException from a classloader,
    // in the stack trace.
    super(message, cause);
  }
}
