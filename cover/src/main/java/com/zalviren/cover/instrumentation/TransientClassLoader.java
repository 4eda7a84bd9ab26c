package com.zalviren.cover.instrumentation;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

/**
 * A class loader over class path entries that are added one by one, which can also define
 * rewritten classes in place of the ones its entries hold. It lives as long as one analysis and is
 * closed after it.
 */
public class TransientClassLoader extends URLClassLoader {
  private final Map<String, byte[]> intercepted = new HashMap<>();

  public TransientClassLoader(ClassLoader parent) {
    super(new URL[0], parent);
  }

  @Override
  public void addURL(URL url) {
    super.addURL(url);
  }

  /**
   * Defines the class from the given bytes; it takes the place of any class of that name on the
   * class path or in the parent.
   */
  public synchronized Class<?> addInterceptingClass(String name, byte[] bytecode, boolean resolve) {
    intercepted.put(name, bytecode);
    Class<?> clazz = defineClass(name, bytecode, 0, bytecode.length);
    if (resolve) {
      resolveClass(clazz);
    }
    return clazz;
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      if (intercepted.containsKey(name)) {
        Class<?> clazz = findLoadedClass(name);
        if (resolve) {
          resolveClass(clazz);
        }
        return clazz;
      }
    }
    return super.loadClass(name, resolve);
  }
}
