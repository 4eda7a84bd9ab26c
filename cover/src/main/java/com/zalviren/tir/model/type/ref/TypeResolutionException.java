package com.zalviren.tir.model.type.ref;

/** A type that cannot be resolved: its class does not load, or it is no type the model knows. */
public class TypeResolutionException extends RuntimeException {

  public TypeResolutionException(final String message) {
    super(message);
  }
}
