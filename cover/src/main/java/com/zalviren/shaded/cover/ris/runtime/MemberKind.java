/*
 * Classifies a member from its JVM name and descriptor, with lowercase display names.
 */
package com.zalviren.shaded.cover.ris.runtime;

public enum MemberKind {
  CLINIT, CTOR, METHOD, FIELD;

  public static MemberKind of(String methodName, String descriptor) {
    // "I" gives FIELD; "()V" gives CLINIT for "<clinit>", CTOR for "<init>", and METHOD otherwise.
    return descriptor.charAt(0) != '(' ? //
      FIELD : //
      "<clinit>".equals(methodName) ? //
        CLINIT : //
          "<init>".equals(methodName) ? //
            CTOR : //
            METHOD;
  }

  public final boolean isField() {
    return this == FIELD;
  }

  public final boolean isExecutable() {
    return !isField();
  }

  @Override
  public final String toString() {
    return super.toString().toLowerCase();
  }
}
