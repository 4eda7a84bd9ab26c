package com.zalviren.tir.injection;

import com.zalviren.tir.Dependency;

import javax.annotation.Nullable;

/** The objects a dependency injection framework made for a test, looked up by dependency. */
public interface DependencyInjectionContext {

  /** The object the framework has for the dependency; null where it has none. */
  @Nullable
  Object resolveBean(Dependency dependency);

  /** Called before the test runs. */
  default void start() {}

  /** Called after the test has run. */
  default void stop() {}
}
