package com.zalviren.cover.commons.system;

/**
 * Scoped setting of the context class loader to the loader of a {@link Class}; the previous
 * loader is restored on close.
 */
public final class ContextClassLoaderScope implements AutoCloseable {
  private final ClassLoader previousClassLoader;

  private ContextClassLoaderScope(ClassLoader classLoader) {
    // The previous loader is captured before it is replaced. close() restores it on whichever
    // thread calls it, so close on the same thread, e.g. via try-with-resources.
    previousClassLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(classLoader);
  }

  public ContextClassLoaderScope(Class<?> clazz) {
    this(clazz.getClassLoader());
  }

  @Override
  public final void close() {
    Thread.currentThread().setContextClassLoader(previousClassLoader);
  }
}
