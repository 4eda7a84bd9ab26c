/*
 * Sink that accepts next values, an error, or a completion signal.
 */
package com.zalviren.fuzztest.shared.proxy.reactor;

public interface SynchronousSink<T> {
  void complete();

  void error(Throwable e);

  void next(T data);
}
