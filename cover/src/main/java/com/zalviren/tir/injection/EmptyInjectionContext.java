package com.zalviren.tir.injection;

import com.zalviren.tir.Dependency;

import javax.annotation.Nullable;

/** The context of a test without dependency injection: it has no objects. */
public class EmptyInjectionContext implements DependencyInjectionContext {

  @Override
  @Nullable
  public Object resolveBean(final Dependency dependency) {
    return null;
  }
}
