package com.zalviren.tir.model.loader;

import com.zalviren.tir.term.executable.Term;

import java.util.Objects;

/** Makes the types of the classes a class loader loads. */
public class LoaderTypeFactory {

  private final ClassLoader classLoader;

  public LoaderTypeFactory(final ClassLoader classLoader) {
    this.classLoader = Objects.requireNonNull(classLoader, "classLoader");
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  /** The type of the class of the name, as the class loader loads it without initialising it. */
  public Term forName(final String name) throws ClassNotFoundException {
    return Term.of(Class.forName(name, false, classLoader));
  }
}
