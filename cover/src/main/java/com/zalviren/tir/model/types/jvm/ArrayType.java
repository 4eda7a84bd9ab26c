package com.zalviren.tir.model.types.jvm;

import com.zalviren.tir.term.executable.ArrayTypeTerm;
import com.zalviren.tir.term.executable.Term;

/** An array type. Every array term is one. */
public interface ArrayType {

  /** The array type with the given component type. */
  static ArrayTypeTerm of(final Object componentType) {
    return ((Term) componentType).arrayOf();
  }

  Term getComponentType();

  /** Same as {@link #getComponentType()}. */
  Term componentType();

  /** The innermost component type, which is no array. */
  Term getElementType();

  /** Same as {@link #getElementType()}. */
  Term getBaseType();
}
