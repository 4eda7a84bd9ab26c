package com.zalviren.fuzztest.shared.proxy;

/**
 * Creates a bean on request, either as a singleton or anew each time.
 */
public interface MockFactoryCreator {
  Object create();

  /**
   * True when create() stands for one shared bean rather than a fresh one on each call.
   */
  boolean isSingleton();
}
