package com.zalviren.cover.spring.lite;

import com.zalviren.tir.model.types.jvm.TypeFactory;

import javax.annotation.Nullable;

/**
 * A class a Spring test context holds as a bean; the bean's name, or null for its default, is
 * left to the context.
 */
public final class SpringLiteContext {

  private final TypeFactory type;

  private SpringLiteContext(final TypeFactory type, @Nullable final String beanName) {
    this.type = type;
  }

  public static SpringLiteContext of(final TypeFactory type, @Nullable final String beanName) {
    return new SpringLiteContext(type, beanName);
  }

  public TypeFactory getType() {
    return type;
  }
}
