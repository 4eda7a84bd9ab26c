package com.zalviren.tir;

import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.types.TypeSystem;

/** The types a test uses, as the class loader of the code under test loads them. */
public final class TypeContext {

  private final ClassLoaderTypes types;

  private TypeContext(final ClassLoaderTypes types) {
    this.types = types;
  }

  public static TypeContext of(final ClassLoaderTypes types) {
    return new TypeContext(types);
  }

  ClassLoaderTypes types() {
    return types;
  }

  public ClassLoader getClassLoader() {
    return types.getClassLoader();
  }

  /** The type system over the class loader. */
  public TypeSystem getTypeSystem() {
    return new TypeSystem(getClassLoader());
  }

  /** The type of the class with the name. */
  public com.zalviren.tir.term.executable.Term lookup(final String name) {
    return types.getType(name);
  }

  /** The class with the name. */
  public Class<?> findClass(final String name) {
    return types.loadClass(name);
  }
}
