package com.zalviren.tir.types.inference;

import com.zalviren.tir.types.constraint.SolverContext;

import java.util.stream.Stream;

/** What a constraint solver knows of the classes of the program: here, none by name. */
public final class InferenceContext implements SolverContext {

  private InferenceContext() {
  }

  /** A context that finds no classes by name, so types are inferred from the constraints alone. */
  public static InferenceContext create() {
    return new InferenceContext();
  }

  @Override
  public Stream<Class<?>> apply(final String name) {
    return Stream.empty();
  }
}
