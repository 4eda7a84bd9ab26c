package com.zalviren.cover.di.spring;

import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;

/**
 * A Spring component under test, by its type descriptor; its context comes from the factories,
 * which make it from the component class.
 */
public final class SpringComponentModel {

  private final String typeDescriptor;

  private SpringComponentModel(final String typeDescriptor) {
    this.typeDescriptor = typeDescriptor;
  }

  public static SpringComponentModel of(final String typeDescriptor, final SpringFactories factories) {
    return new SpringComponentModel(typeDescriptor);
  }

  /** The descriptor of the component's type, such as {@code Lcom/a/B;}. */
  public String getTypeDescriptor() {
    return typeDescriptor;
  }

  /** The name of the component's class. */
  public String getClassName() {
    return typeDescriptor.substring(1, typeDescriptor.length() - 1).replace('/', '.');
  }
}
