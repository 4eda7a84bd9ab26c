package com.zalviren.tir.types.signature.model;

import com.zalviren.tir.term.executable.ClassTypeTerm;

/** A generic class with type arguments, in a bean signature, such as {@code List<?>}. */
public class ParameterizedTypeExpr extends ClassTypeTerm {

  public ParameterizedTypeExpr(final Class<?> type, final TypeExpr[] arguments) {
    super(type, arguments);
  }
}
