package com.zalviren.tir;

import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.function.Predicate;

/** Finds the dependencies of objects under test for a kind of resolver, such as a Spring context. */
public interface MethodSolver {

  /** Whether the solver finds dependencies for the resolver. */
  boolean supports(TypeResolver resolver);

  /**
   * The resolver of the dependencies of an object of the type, as the object being tested
   * describes it; the types the predicate accepts are mocked.
   */
  TypeResolver solve(TypeModel type, TypeResolver objectBeingTested, Predicate<TypeFactory> mocked);
}
