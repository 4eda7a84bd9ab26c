package com.zalviren.tir.model.code.classes;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;

/** A class as the model of a test names it. Every class type term is one. */
public interface ClassModel extends com.zalviren.tir.types.JavaType {

  /** The model of the class; the raw type for a generic class. */
  static ClassModel of(final Class<?> type) {
    return (ClassModel) Term.of(type);
  }

  /** The binary name of the class. */
  String name();

  /** The class itself. */
  Class<?> modelledClass();

  /** The type itself, as the type of a class. */
  com.zalviren.tir.term.executable.Term getTypeInfo();
}
