package com.zalviren.cover.jvmdependant;

/**
 * Class loading that depends on the Java version.
 */
public final class ClassLoaderUtils {
  private ClassLoaderUtils() {}

  /**
   * The loader that isolated class loaders delegate to: the platform class loader, which sees the
   * Java class library but not the application's class path.
   */
  public static ClassLoader getBaseClassLoader() {
    return ClassLoader.getPlatformClassLoader();
  }
}
