package com.zalviren.tir.injection;

import com.zalviren.tir.Dependency;

import javax.annotation.Nullable;

/** Values of a test's dependencies, made by an injection framework, looked up by dependency. */
public interface ValueRegistry extends DependencyInjectionContext {

  /** The value of the dependency; null where there is none. */
  @Nullable
  Object lookup(Dependency key);

  @Override
  @Nullable
  default Object resolveBean(final Dependency dependency) {
    return lookup(dependency);
  }
}
