package com.zalviren.cover.commons.functional;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Utility methods for combining predicates.
 */
public final class Predicates {

  /**
   * Combines the given predicates into one that checks that an object matches all of them.
   *
   * @param predicates The predicates to check.
   * @param <T>        Type of the object to check.
   * @return A predicate that matches if all given predicates match.
   */
  @SafeVarargs
  public static <T> Predicate<T> allOf(final Predicate<T>... predicates) {
    return t -> Stream.of(predicates).allMatch(predicate -> predicate.test(t));
  }

  /**
   * A stateful predicate that passes only the first object with each key, for filtering a stream
   * down to objects with distinct keys.
   *
   * @param key Computes the key of an object.
   * @param <T> Type of the object to check.
   * @return A predicate that matches an object whose key it has not seen before.
   */
  public static <T> Predicate<T> distinctByKey(final Function<? super T, ?> key) {
    final Set<Object> seen = ConcurrentHashMap.newKeySet();
    return t -> seen.add(key.apply(t));
  }
}
