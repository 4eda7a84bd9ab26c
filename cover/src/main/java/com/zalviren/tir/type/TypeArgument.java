package com.zalviren.tir.type;

/** A type argument of a generic method or class. Every type term is one. */
public interface TypeArgument {

  /** Whether the argument is a primitive type, which Java does not allow. */
  boolean isPrimitiveType();
}
