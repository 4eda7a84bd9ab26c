package com.zalviren.indexer;

@FunctionalInterface
public interface ThrowingConsumer<T, E extends Throwable> {
  /**
   * run may throw E, so callers must catch or declare it.
   */
  void run(T thing) throws E;
}
