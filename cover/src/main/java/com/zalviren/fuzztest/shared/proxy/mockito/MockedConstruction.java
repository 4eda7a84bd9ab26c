/*
 * AutoCloseable whose close declares no checked exception, so try-with-resources needs no catch
 * block around it.
 */
package com.zalviren.fuzztest.shared.proxy.mockito;

public interface MockedConstruction extends AutoCloseable {
  @Override
  void close();
}
