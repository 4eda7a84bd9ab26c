package com.zalviren.cover.ris.runtime;

/**
 * Identifies what members of the class we have: a method, a constructor, the class initializer, or
 * a field.
 */
public enum MethodKind {
  CLINIT,
  CTOR,
  METHOD,
  FIELD;

  public static MethodKind of(String methodName, String descriptor) {
    // Not a method descriptor. Treat as a field.
    if (descriptor.charAt(0) != '(') {
      return MethodKind.FIELD;
    }

    if ("<clinit>".equals(methodName)) {
      return MethodKind.CLINIT;
    }

    if ("<init>".equals(methodName)) {
      return MethodKind.CTOR;
    }

    return MethodKind.METHOD;
  }

  public final boolean isField() {
    return this == FIELD;
  }

  public final boolean isExecutable() {
    return !isField();
  }

  @Override
  public final String toString() {
    // For example, CTOR prints as "ctor"; name() and valueOf still use the upper-case constant.
    return super.toString().toLowerCase();
  }
}
