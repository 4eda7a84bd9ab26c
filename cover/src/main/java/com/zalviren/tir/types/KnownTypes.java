package com.zalviren.tir.types;

import com.zalviren.tir.term.executable.ClassTypeTerm;

/** Types the remote-AI results name. */
public final class KnownTypes {

  public static final ClassTypeTerm STRING = ClassTypeTerm.of(String.class).build();

  private KnownTypes() {
  }
}
