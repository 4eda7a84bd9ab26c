package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.environment.EnvironmentFactory;
import com.zalviren.tir.injection.DependencyInjectionContext;

import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * A dependency injection framework: it makes the objects of a test from an attribute, and solves
 * the attribute of an object under test.
 */
public interface DependencyInjectionFramework extends MethodSolver {

  /** Whether the framework makes contexts from the attribute. */
  boolean accepts(InjectionAttribute attribute);

  /**
   * The context of the attribute's objects.
   *
   * @param path where the test class is written, or the test's name
   * @param target the class the context is made for, if not the attribute's own
   */
  DependencyInjectionContext createContext(InjectionAttribute attribute, String path,
      @Nullable ClassName target);

  /** Whether the framework makes contexts from the attribute of a test. */
  default boolean supports(final DiAttribute attribute) {
    return attribute instanceof InjectionAttribute && accepts((InjectionAttribute) attribute);
  }

  @Override
  default boolean accepts(final TypeResolver resolver) {
    return resolver instanceof DiAttribute && supports((DiAttribute) resolver);
  }

  /** The attribute as it stands: a framework that finds nothing more keeps it. */
  @Override
  default TypeResolver solve(final TypeModel type, final TypeResolver objectBeingTested,
      final Predicate<TypeFactory> mocked) {
    return objectBeingTested;
  }

  /** Makes a fresh context of the attribute for each test run; the framework must support it. */
  default EnvironmentFactory createEnvironmentFactory(final DiAttribute attribute,
      final String path, @Nullable final ClassName target) {
    if (!supports(attribute)) {
      throw new IllegalArgumentException(attribute + " is not supported by " + this);
    }
    return () -> createContext((InjectionAttribute) attribute, path, target);
  }
}
