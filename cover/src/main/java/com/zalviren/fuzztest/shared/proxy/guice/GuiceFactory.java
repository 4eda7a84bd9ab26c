package com.zalviren.fuzztest.shared.proxy.guice;

import java.util.Collection;

/** Used to proxy Guice injector creation. */
public interface GuiceFactory {

  /**
   * Creates a Guice injector
   * @param modules All the modules for the injector
   * @return The new injector
   */
  GuiceInjector makeInjector(Collection<Object> modules); 
}
