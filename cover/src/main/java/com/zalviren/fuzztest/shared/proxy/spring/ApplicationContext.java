/*
 * Declares bean lookups by type, by name, or by name with arguments, and gives access to an
 * underlying context object. Every lookup failure is a subclass of one abstract checked exception
 * that wraps a cause, so callers can catch either the base type or a specific case.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.lang.reflect.Type;

public interface ApplicationContext {

  /**
   * Because this class is abstract, only the named subclasses below can be thrown, and each one
   * carries the cause passed to it.
   */
  abstract static class ApplicationContextException extends Exception {
    public ApplicationContextException(Throwable e) {
      super(e);
    }
  }

  class LinkageErrorException extends ApplicationContextException {
    public LinkageErrorException(Throwable e) {
      super(e);
    }
  }

  class IllegalSpringApplicationStateException extends ApplicationContextException {
    public IllegalSpringApplicationStateException(Throwable e) {
      super(e);
    }
  }

  class NoUniqueBeanDefinitionException extends ApplicationContextException {
    public NoUniqueBeanDefinitionException(Throwable e) {
      super(e);
    }
  }

  class NoSuchBeanDefinitionException extends ApplicationContextException {
    public NoSuchBeanDefinitionException(Throwable e) {
      super(e);
    }
  }

  String[] getBeanNamesForType(Type type) throws LinkageErrorException;

  <T> T getBean(Class<T> clazz) throws ApplicationContextException;

  <T> T getBean(String name, Class<T> clazz) throws ApplicationContextException;

  Object getWrappedApplicationContext();

  Object getBean(String name, Object... args) throws ApplicationContextException;
}
