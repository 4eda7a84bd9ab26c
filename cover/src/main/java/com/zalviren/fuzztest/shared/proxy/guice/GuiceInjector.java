package com.zalviren.fuzztest.shared.proxy.guice;

import java.util.Collection;

/** Used to proxy a Guice injector. */
public interface GuiceInjector {

  /**
   * Retrieves an instance from the injector by type
   * @param type the expected return type for the request
   * @return the instance
   */
  <T> T getInstance(Class<T> type);
  
  /**
   * Retrieves an instance from the injector by key
   * @param key the key to the object that Guice expects to instantiate
   * @return the instance
   */
  <T> T getInstance(GuiceKey<T> key);

  /**
   * Gets the keys that the Guice injector can provide.
   */
  Collection<GuiceKey<?>> getBoundKeys();
}
