package com.zalviren.cover.loading;

import com.zalviren.cover.classloading.InMemoryClassLoader;

import java.net.URL;

/**
 * Creates the class loaders that load a user's classes from extra class path entries.
 */
public final class ClassLoaders {

  private ClassLoaders() {
  }

  /** A loader over the given entries, delegating first to the loader of the calling program. */
  public static ClassLoader create(URL[] urls) {
    return create(ClassLoaders.class.getClassLoader(), urls);
  }

  /** A loader over the given entries, delegating first to the given parent. */
  public static InMemoryClassLoader create(ClassLoader parent, URL[] urls) {
    return InMemoryClassLoader.ofUrlsWithParent(parent, urls);
  }
}
