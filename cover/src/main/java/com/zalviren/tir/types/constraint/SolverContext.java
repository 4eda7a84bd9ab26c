package com.zalviren.tir.types.constraint;

import java.util.function.Function;
import java.util.stream.Stream;

/** Finds the classes that a class name may stand for, for a {@link ConstraintSolver}. */
@FunctionalInterface
public interface SolverContext extends Function<String, Stream<Class<?>>> {

  /** A context that knows no classes by name. */
  static SolverContext create() {
    return name -> Stream.empty();
  }

  /** Same as {@link #create()}. */
  static SolverContext defaults() {
    return create();
  }

  /** Loads a class of the given name, without initialising it, from the class loader. */
  static SolverContext forClassLoader(final ClassLoader classLoader) {
    return name -> {
      try {
        return Stream.of(Class.forName(name, false, classLoader));
      } catch (final ClassNotFoundException | LinkageError e) {
        return Stream.empty();
      }
    };
  }
}
