package com.zalviren.tir.term.executable;

/** A reflected type, such as a type variable bound, that no term can stand for. */
public class BoundParseException extends Exception {

  public BoundParseException(final String message) {
    super(message);
  }
}
