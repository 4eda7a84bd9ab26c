package com.zalviren.cover.commons.system;

/**
 * Switches the {@code contextClassLoader} on the current {@link Thread} in an auto-closeable manner.
 *
 * <pre>
 * {@code
 * try(SwitchContextClassLoader switchContextClassLoader = new SwitchContextClassLoader(someClassLoader)) {
 *   // the context class loader is someClassLoader
 *   ...
 * }
 * // the context class loader is back to what it was before you entered the try block
 * }
 * </pre>
 */
public class SwitchContextClassLoader implements AutoCloseable {
  /**
   * Field initializers run before the constructor body, so this captures the loader in place
   * before the switch.
   */
  private final ClassLoader originalContextClassLoader =
      Thread.currentThread().getContextClassLoader();

  /**
   * Sets the context class loader to the passed class loader.
   */
  public SwitchContextClassLoader(ClassLoader newContextClassLoader) {
    Thread.currentThread().setContextClassLoader(newContextClassLoader);
  }

  /**
   * A class loaded by the bootstrap loader returns null here, which sets a null context loader.
   */
  public SwitchContextClassLoader(Class<?> classToMatchForContextClassLoader) {
    this(classToMatchForContextClassLoader.getClassLoader());
  }

  /** Sets the context class loader to the value it had before. */
  @Override
  public void close() {
    // Acts on whichever thread calls close, so close on the thread that constructed this.
    Thread.currentThread().setContextClassLoader(originalContextClassLoader);
  }
}
