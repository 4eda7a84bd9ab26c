package com.zalviren.cover.commons.function;

/**
 * A function that has a return value and can throw an exception.
 *
 * @param <R>  the return value
 * @param <E>  the {@link Exception} thrown
 */
@FunctionalInterface
public interface FunctionThrowing<R, E extends Exception> {
  /**
   * Takes no argument: a Supplier whose apply may throw the checked E.
   */
  R apply() throws E;
}
