package com.zalviren.cover.commons.function;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Utilities for filtering in streams.
 */
public class FilterUtils {

  private FilterUtils() {}

  /**
   * Convenience function to filter in distinct values from a stream by using a custom predicate.
   *
   * @param getter the Function used to acquire key for filtering
   * @param <T>    the type of the input to the predicate
   * @return a stateful predicate (which caches previously seen keys
   *   so that later elements with the same key are filtered out) to apply on elements
   *   of type {@code T}
   */
  public static <T> Predicate<T> distinct(Function<? super T, ?> getter) {
    // The set is unsynchronised, so use each predicate on one sequential stream only. A reused
    // predicate keeps dropping keys it saw earlier. Equal keys, including null, pass only once.
    final Set<Object> existing = new LinkedHashSet<>();
    return t -> existing.add(getter.apply(t));
  }
}
