package com.zalviren.cover.launcher;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader that can be configured with a {@link LoadingPolicy}.
 */
public abstract class FilteringClassLoader extends URLClassLoader {
  public FilteringClassLoader(final URL[] urls, final ClassLoader parent) {
    super(urls, parent);
  }

  /**
   * Determines the {@link LoadingPolicy} a named class should be loaded with.
   *
   * @param className The Java name of the class to determine the loading policy for.
   * @return A non-null {@link LoadingPolicy}.
   */
  public abstract LoadingPolicy findPolicy(String className);

  @Override
  protected Class<?> findClass(final String className) throws ClassNotFoundException {
    // DELEGATE_ONLY names are never defined from this loader's URLs, even when the parent misses.
    // A null policy makes this switch throw NullPointerException.
    switch (findPolicy(className)) {
      case LOCAL_ONLY:
      case DELEGATE_THEN_LOCAL:
        return super.findClass(className);
      case DELEGATE_ONLY:
      default:
        throw new ClassNotFoundException(className);
    }
  }

  @Override
  protected Class<?> loadClass(final String className, final boolean resolve) {
    try {
      // DELEGATE_* names use URLClassLoader's parent-first lookup, which falls back to findClass
      // above when the parent misses. LOCAL_ONLY skips the parent entirely.
      switch (findPolicy(className)) {
        case DELEGATE_ONLY:
        case DELEGATE_THEN_LOCAL:
          return super.loadClass(className, resolve);
        case LOCAL_ONLY:
          Class clazz;
          // Reusing an already loaded class avoids defining the same name twice in this loader,
          // which the JVM rejects.
          if ((clazz = findLoadedClass(className)) == null) {
            clazz = findClass(className);
          }
          if (resolve) {
            super.resolveClass(clazz);
          }
          return clazz;
        default:
          throw new ClassNotFoundException(className);
      }
    } catch (final Throwable throwable) {
      // This override declares no checked exceptions. ClassNotFoundException is rethrown as is,
      // not wrapped, so callers can still catch it.
      throw sneakyThrow(throwable);
    }
  }

  /**
   * T is inferred as RuntimeException at the call site, so any checked Throwable passes the
   * compiler unwrapped. The method never returns. The return type only lets callers write "throw
   * sneakyThrow(x)".
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable x) throws T {
    throw (T) x;
  }
}
