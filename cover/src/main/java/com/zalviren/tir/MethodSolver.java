package com.zalviren.tir;

import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.function.Predicate;

/**
 * Finds the dependencies of objects under test for a kind of resolver, such as a Spring context.
 * The dependency injection frameworks are the solvers.
 */
public interface MethodSolver {

  /** Whether the solver finds dependencies for the resolver. */
  boolean accepts(TypeResolver resolver);

  /**
   * The resolver of the dependencies of an object of the type, as the object being tested
   * describes it; the types the predicate accepts are mocked.
   */
  TypeResolver solve(TypeModel type, TypeResolver objectBeingTested, Predicate<TypeFactory> mocked);

  /** Same as {@link #solve}. */
  default TypeResolver createResolver(final TypeModel type, final TypeResolver objectBeingTested,
      final Predicate<TypeFactory> mocked) {
    return solve(type, objectBeingTested, mocked);
  }
}
