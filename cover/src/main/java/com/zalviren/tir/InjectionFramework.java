package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.injection.DependencyInjectionContext;
import com.zalviren.tir.injection.ValueRegistry;

import javax.annotation.Nullable;

/**
 * A dependency injection framework that makes the objects of a test from any attribute it
 * accepts, into a registry of values, such as Mockito's injection of mocks.
 */
public interface InjectionFramework extends DependencyInjectionFramework {

  boolean accepts(Attribute attribute);

  /**
   * The registry of the attribute's values.
   *
   * @param className the name of the test class made to hold the values
   * @param testRunner the runner of the test class, if any
   */
  ValueRegistry createContext(Attribute attribute, String className, @Nullable ClassName testRunner);

  @Override
  default boolean accepts(final TypeResolver resolver) {
    return resolver instanceof Attribute && accepts((Attribute) resolver);
  }

  @Override
  default boolean accepts(final InjectionAttribute attribute) {
    return accepts((Attribute) attribute);
  }

  @Override
  default DependencyInjectionContext createContext(final InjectionAttribute attribute,
      final String path, @Nullable final ClassName target) {
    return createContext((Attribute) attribute, path, target);
  }

  @Override
  default boolean supports(final DiAttribute attribute) {
    return accepts((Attribute) attribute);
  }
}
