package com.zalviren.cover.commons.functional;

/**
 * A supplier Function.
 *
 * @param <R> return type
 * @param <E> Exception type
 */
@FunctionalInterface
public interface ThrowingSupplier<R, E extends Exception> {
  /**
   * Gets the result.
   *
   * @return the result
   */
  R apply() throws E;
  }
