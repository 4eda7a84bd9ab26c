package com.zalviren.cover.commons.functional;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Helpers for filtering out elements whose keys have already been seen.
 */
public final class Distinct {

  /**
   * Given a function which maps an object of type T to a key object, generate a stateful predicate so subsequent
   * calls to the predicate return true only for objects with keys not previously tested; that is it filters out
   * duplicate elements based on the function.
   *
   * @param keyExtractor The function to extract the key.
   * @param <T>          Type of the objects processed by the returned predicate.
   * @return A predicate test for distinct keys. Predicate will be stateful not reentrant or thread safe.
   */
  public static <T> Predicate<T> distinctBy(final Function<? super T, ?> keyExtractor) {
    final Set<Object> seen = new LinkedHashSet<>();
    return element -> seen.add(keyExtractor.apply(element));
  }
}
