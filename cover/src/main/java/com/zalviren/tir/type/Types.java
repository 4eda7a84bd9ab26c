package com.zalviren.tir.type;

import com.zalviren.tir.term.executable.ClassTypeTerm;

/** Types the generators use as bounds. */
public final class Types {

  /** The bound of an unbounded type variable: Object. */
  public static final ClassTypeTerm OBJECT_BOUND = ClassTypeTerm.of(Object.class).build();

  private Types() {
  }
}
