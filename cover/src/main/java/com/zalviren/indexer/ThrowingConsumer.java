package com.zalviren.indexer;

@FunctionalInterface
public interface ThrowingConsumer<T, E extends Throwable> {
  /**
   * run has no throws clause, so E does not appear in its signature.
   */
  void run(T thing);
}
