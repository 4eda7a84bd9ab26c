package com.zalviren.tir.environment;

import com.zalviren.tir.injection.DependencyInjectionContext;

/** Makes the dependency injection context of one run of a test. */
@FunctionalInterface
public interface EnvironmentFactory {

  DependencyInjectionContext create();
}
