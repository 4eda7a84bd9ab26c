package com.zalviren.fuzztest.shared.proxy;

/**
 * Creates the object for a bean and tells whether that bean is a singleton.
 */
public interface MockFactoryCreator {

  Object create();

  boolean isSingleton();
}
