package com.zalviren.tir.model.type.ref;

/** A reference to a Java type, as held by signatures. Every type term is one. */
public interface TypeRef {

  /** The class the type erases to. */
  Class<?> toClass();
}
