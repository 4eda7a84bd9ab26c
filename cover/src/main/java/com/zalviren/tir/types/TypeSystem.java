package com.zalviren.tir.types;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

/** The types of the code under test, as loaded by its class loader. */
public final class TypeSystem {

  private final ClassLoader classLoader;

  public TypeSystem(final ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public ClassLoader classLoader() {
    return classLoader;
  }

  /** The type of a class, to be used as a type argument. */
  public TypeModel typeArgumentOf(final Class<?> type) {
    return Term.of(type);
  }

  /** The declaration of the class, as a type. */
  public TypeDeclaration findDeclaration(final Class<?> cls) {
    return com.zalviren.tir.term.executable.Term.of(cls);
  }
}
