/*
 * Unchecked exception for combiner failures, with the four standard RuntimeException constructors.
 */
package com.zalviren.combiner.changes;

/**
 * Runtime exception raised by the combiner.
 *
 */
public final class CombinerException extends RuntimeException {

  public CombinerException() {
    super();
  }

  public CombinerException(String message) {
    super(message);
  }

  public CombinerException(Throwable cause) {
    super(cause);
  }

  public CombinerException(String message, Throwable cause) {
    super(message, cause);
  }
}
