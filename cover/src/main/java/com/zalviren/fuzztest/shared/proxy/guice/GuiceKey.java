package com.zalviren.fuzztest.shared.proxy.guice;

import java.lang.reflect.Type;

/** Used to proxy a Guice key. */
public interface GuiceKey<T> {

  /**
   * Retrieves the type identified by this key
   * @return the type identified by this key
   */
  Type getTypeIdentifier();
}
