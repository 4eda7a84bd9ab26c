package com.zalviren.cover.launcher;

import java.net.URL;
import java.net.URLClassLoader;

/** Base class for class loaders that decide per class name how a class is loaded. */
public abstract class FilteringClassLoader extends URLClassLoader {

  // Records where this class loader was constructed.
  private final StackTraceElement[] stackTrace = new Exception().getStackTrace();

  public FilteringClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  /**
   * Should define how to load this sort of class. The default class loading order
   * (delegating to the parent class loader first, then looking locally) are crafted with the
   * `DELEGATE_THEN_LOCAL` return.
   */
  public abstract LoadingPolicy findPolicy(String className);

  /**
   * Also reached from the parent-first path, so throwing here keeps DELEGATE_ONLY and DO_NOT_LOAD
   * names from being defined from this loader's URLs.
   */
  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    switch (findPolicy(name)) {
      case DELEGATE_THEN_LOCAL:
      case LOCAL_ONLY:
        return super.findClass(name);
      case DELEGATE_ONLY:
      case DO_NOT_LOAD:
      default:
        throw new ClassNotFoundException(name);
    }
  }

  /**
   * Both overloads go through the policy so neither bypasses it.
   */
  @Override
  public Class<?> loadClass(String name) throws ClassNotFoundException {
    return loadClassBasedOnPolicy(name, false);
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    return loadClassBasedOnPolicy(name, resolve);
  }

  private Class<?> loadClassBasedOnPolicy(String name, boolean resolve)
      throws ClassNotFoundException {
    switch (findPolicy(name)) {
      case DELEGATE_ONLY:
      case DELEGATE_THEN_LOCAL:
        return super.loadClass(name, resolve);

      case LOCAL_ONLY:
        // Reusing an already defined class is required; defining the same name twice in one loader
        // raises LinkageError.
        Class<?> clazz = findLoadedClass(name);
        if (clazz == null) {
          clazz = findClass(name); // Local (own jar) only, do not consult parent
        }
        if (resolve) {
          super.resolveClass(clazz);
        }
        return clazz;

      case DO_NOT_LOAD:
      default:
        throw new ClassNotFoundException(name);
    }
  }
}
