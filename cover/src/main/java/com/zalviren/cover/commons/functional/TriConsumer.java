package com.zalviren.cover.commons.functional;

/**
 * Analogue of {@link java.util.function.BiConsumer} with 3 parameters.
 *
 * @param <T> Type of the first parameter.
 * @param <U> Type of the second parameter.
 * @param <V> Type of the third parameter.
 */

@SuppressWarnings("checkstyle:visibilityModifier")
@FunctionalInterface
public interface TriConsumer<T, U, V> {

  /**
   * Performs this operation on the given arguments.
   *
   * @param t The first input argument.
   * @param u The second input argument.
   * @param v The third input argument.
   */
  void accept(T t, U u, V v);

}
