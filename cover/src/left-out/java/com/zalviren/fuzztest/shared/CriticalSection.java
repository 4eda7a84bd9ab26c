package com.zalviren.fuzztest.shared;

public interface CriticalSection extends AutoCloseable {
  /**
   * Narrowed so that try-with-resources blocks need no catch for checked exceptions.
   */
  @Override
  void close(); // override to remove checked exception
}
