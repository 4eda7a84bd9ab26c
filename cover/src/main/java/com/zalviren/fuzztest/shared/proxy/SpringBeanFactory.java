package com.zalviren.fuzztest.shared.proxy;

/**
 * Simple interface matching a subset of the methods of a Spring bean factory.
 */
public interface SpringBeanFactory {

  void destroySingleton(String beanName);

  /**
   * Declares Exception so implementations can pass the underlying factory's errors through
   * unchanged.
   */
  Object getBean(String name) throws Exception;

  <T> T getBean(Class<T> requiredType) throws Exception;

  String[] getBeanNamesForType(Class<?> requiredType);

  String[] getDependenciesForBean(String name);

  boolean isSingleton(String name);

  Class<?> getType(String name);
}
