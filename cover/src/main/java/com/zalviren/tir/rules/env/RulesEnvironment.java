package com.zalviren.tir.rules.env;

import java.util.Objects;

/** Where rules files are read: the class loader of the code the rules speak of. */
public class RulesEnvironment {

  private final ClassLoader classLoader;

  public RulesEnvironment(final ClassLoader classLoader) {
    this.classLoader = Objects.requireNonNull(classLoader, "classLoader");
  }

  /** The class loader that loads the classes the rules name. */
  public ClassLoader getClassLoader() {
    return classLoader;
  }
}
