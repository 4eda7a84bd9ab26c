package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;

import java.lang.reflect.Type;
import java.util.function.Supplier;

import org.springframework.core.ResolvableType;

/**
 * Implementation of ApplicationContext over a Spring application context, with Spring's
 * failures turned into the proxy's own.
 */
class ApplicationContextImpl implements ApplicationContext {

  private final org.springframework.context.ApplicationContext context;

  ApplicationContextImpl(org.springframework.context.ApplicationContext context) {
    this.context = context;
  }

  /**
   * Generic types are matched with their type arguments, so {@code Repository<Foo, Long>} names
   * only the beans of that parameterization.
   */
  @Override
  public String[] getBeanNamesForType(Type type) throws LinkageErrorException {
    try {
      return context.getBeanNamesForType(ResolvableType.forType(type));
    } catch (LinkageError e) {
      throw new LinkageErrorException(e);
    }
  }

  @Override
  public <T> T getBean(Class<T> clazz) throws ApplicationContextException {
    return call(() -> context.getBean(clazz));
  }

  @Override
  public <T> T getBean(String name, Class<T> clazz) throws ApplicationContextException {
    return call(() -> context.getBean(name, clazz));
  }

  @Override
  public Object getWrappedApplicationContext() {
    return context;
  }

  @Override
  public Object getBean(String name, Object... args) throws ApplicationContextException {
    return call(() -> context.getBean(name, args));
  }

  /**
   * Spring's exception types are written out in full: the simple names are the proxy's own. A
   * non-unique bean is a missing bean in Spring, so it is checked first.
   */
  private static <T> T call(Supplier<T> lookup) throws ApplicationContextException {
    try {
      return lookup.get();
    } catch (org.springframework.beans.factory.NoUniqueBeanDefinitionException e) {
      throw new NoUniqueBeanDefinitionException(e);
    } catch (org.springframework.beans.factory.NoSuchBeanDefinitionException e) {
      throw new NoSuchBeanDefinitionException(e);
    } catch (IllegalStateException e) {
      throw new IllegalSpringApplicationStateException(e);
    } catch (LinkageError e) {
      throw new LinkageErrorException(e);
    }
  }
}
