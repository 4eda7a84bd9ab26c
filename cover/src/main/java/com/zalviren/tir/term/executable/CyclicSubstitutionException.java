package com.zalviren.tir.term.executable;

/** A substitution that binds a type variable to a term holding that variable. */
public class CyclicSubstitutionException extends RuntimeException {

  public CyclicSubstitutionException(final String message) {
    super(message);
  }
}
