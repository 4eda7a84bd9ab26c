package com.zalviren.fuzztest.shared;

/**
 * To be used in a try-with-resource block, used to acquire a lock while it is
 * in scope.
 */
public interface CriticalSection extends AutoCloseable {
  /**
   * Narrows close to throw no checked exception, so try-with-resources needs no catch.
   */
  @Override
  void close();
}
