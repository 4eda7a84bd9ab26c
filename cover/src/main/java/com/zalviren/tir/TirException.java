package com.zalviren.tir;

/** A test model that is not well-formed, such as a step with unknown operands. */
public class TirException extends RuntimeException {

  public TirException(final String message) {
    super(message);
  }

  public TirException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /** A fault in the given test, which the message describes. */
  public TirException(final TirSpec spec, final String message) {
    super(message + " in test of " + spec.getMutType());
  }
}
