package com.zalviren.cover.launcher;

import java.net.URL;

/**
 * Class loader we use to load Cover into. Every class is looked up in the parent class loader
 * first and then locally. Loading is controlled with {@code CoverClassLoader#findPolicy(String)}.
 */
public class CoverClassLoader extends FilteringClassLoader implements NoInstrumentation {
  /**
   * Uses the JVM's system class loader as parent.
   *
   * @param coverUrl URL(s) to the jar file(s) where cover and its dependencies can be located
   */
  public CoverClassLoader(URL[] coverUrl) {
    super(coverUrl, ClassLoader.getSystemClassLoader());
  }

  /**
   * Lets the caller pick the parent instead of the system class loader.
   */
  public CoverClassLoader(URL[] coverUrl, ClassLoader parent) {
    super(coverUrl, parent);
  }

  /**
   * Parent first for every class; the Cover jar supplies a class only when the parent cannot find
   * it.
   */
  @Override
  public LoadingPolicy findPolicy(String className) {
    return LoadingPolicy.DELEGATE_THEN_LOCAL;
  }
}
