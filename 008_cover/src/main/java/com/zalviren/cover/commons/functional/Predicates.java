package com.zalviren.cover.commons.functional;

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
}
