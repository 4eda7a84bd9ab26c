package com.zalviren.cover.commons.function;

/**
 * A very restrictive lambda that takes a single parameter and throws the specified exception.
 *
 * @param <V> the type of the value to be consumed
 * @param <E> the {@link Throwable} subclass thrown
 */
public interface ThrowingConsumer<V, E extends Throwable> {

  /**
   * E may be any Throwable, so callers must catch or declare it.
   */
  void consume(V value) throws E;
}
