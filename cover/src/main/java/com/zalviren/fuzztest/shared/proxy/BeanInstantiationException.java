/*
 * Exception for a bean that could not be built. One constructor identifies the bean by class, the
 * other by name and defining resource, and getMessage describes whichever form was used.
 */
package com.zalviren.fuzztest.shared.proxy;

/**
 * Failure to instantiate a bean, identified either by its class or by its name and the
 * resource defining it.
 */
public class BeanInstantiationException extends Exception {

  private String resource;
  private String beanName;
  final private Class<?> beanClass;

  public BeanInstantiationException(Class<?> beanClass, Exception cause) {
    super(cause);
    this.beanClass = beanClass;
  }

  public BeanInstantiationException(String beanName, String resource, Exception cause) {
    super(cause);
    // A null beanClass marks the name-and-resource form; getMessage depends on this to choose its
    // description.
    this.beanClass = null;
    this.beanName = beanName;
    this.resource = resource;
  }

  public Class<?> getBeanClass() {
    return this.beanClass;
  }

  public String getBeanName() {
    return this.beanName;
  }

  public String getResource() {
    return this.resource;
  }

  @Override
  public String getMessage() {
    // Example: with no class, bean name "repo" and resource "ctx.xml", the message is "Could not
    // instantiate bean: repo defined in ctx.xml".
    String beanDescription =
        this.beanClass != null
            ? this.beanClass.toString()
            : this.beanName + " defined in " + this.resource;
    return "Could not instantiate bean: " + beanDescription;
  }
}
