package com.zalviren.tir.model.loading;

/** The types of a test as one class loader (the user code's) loads them. */
public class ClassLoaderTypes {

  private final ClassLoader classLoader;

  public ClassLoaderTypes(final ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  /** Same as {@link #getClassLoader()}. */
  public ClassLoader classLoader() {
    return classLoader;
  }
}
