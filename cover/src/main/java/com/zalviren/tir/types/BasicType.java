package com.zalviren.tir.types;

import com.zalviren.tir.term.executable.ClassTypeTerm;

/** Types the generators name often. */
public final class BasicType {

  public static final ClassTypeTerm STRING = ClassTypeTerm.of(String.class).build();

  private BasicType() {
  }
}
