package com.zalviren.tir.model;

import com.zalviren.tir.term.executable.ExecutableTerm;

/** What calling an executable gives: a new object, nothing, or a value. */
public enum ExecutableKind {
  CONSTRUCTOR,
  NO_RETURN,
  RETURNS_VALUE;

  public static ExecutableKind of(final ExecutableTerm executable) {
    if (executable.isConstructor()) {
      return CONSTRUCTOR;
    }
    return executable.getReturnType().isVoid() ? NO_RETURN : RETURNS_VALUE;
  }
}
