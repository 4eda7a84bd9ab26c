/*
 * Static helpers for lists, maps and sets. Most build a fresh collection and leave their inputs
 * unchanged, but setLast writes into its argument, filterOr can return its input list itself, and
 * asListOrEmpty and repeat return fixed-size lists backed by arrays.
 */
package com.zalviren.cover.commons.adt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public final class CollectionUtils {

  /**
   * Pairs elements by position, for example [1,2] and [a,b] give [(1,a),(2,b)]; the size check
   * guarantees the second iterator never runs out first.
   */
  public static <T, U> List<Pair<T, U>> zip(List<T> as, List<U> bs) {
    if (as.size() != bs.size()) {
      throw new IllegalArgumentException("The lists must be the same size to zip them.");
    }
    List<Pair<T, U>> result = new ArrayList<>();
    ListIterator<T> ai = as.listIterator();
    ListIterator<U> bi = bs.listIterator();
    while (ai.hasNext()) {
      result.add(Pair.of(ai.next(), bi.next()));
    }
    return result;
  }

  /**
   * The elements of as come first, then the varargs in order.
   */
  public static <T> List<T> concat(List<? extends T> as, T... bs) {
    return Stream.concat(as.stream(), Stream.of(bs)).collect(Collectors.toList());
  }

  public static <T> List<T> prepend(T a, List<T> bs) {
    return Stream.concat(Stream.of(a), bs.stream()).collect(Collectors.toList());
  }

  /**
   * Fails on an empty list, because index -1 is out of range.
   */
  public static <T> T last(List<T> as) {
    return as.get(as.size() - 1);
  }

  /**
   * Replaces the last element in place and returns the element it replaced.
   */
  public static <T> T setLast(List<T> as, T expression) {
    return as.set(as.size() - 1, expression);
  }

  public static <T> Map<T, Void> keysToMap(Collection<T> keys) {
    LinkedHashMap<T, Void> result = new LinkedHashMap<>();
    // The LinkedHashMap keeps the collection's iteration order; duplicate keys collapse into one
    // entry, and every value is null.
    keys.forEach(key -> result.put(key, null));
    return result;
  }

  /**
   * A null or zero-length array gives an immutable empty list; otherwise the list is backed by the
   * array, so writes to either show in the other.
   */
  public static <T> List<T> asListOrEmpty(@Nullable T[] collection) {
    return collection != null && collection.length != 0
        ? Arrays.asList(collection)
        : Collections.emptyList();
  }

  public static <T> List<T> filterOr(List<T> as, Predicate<T> predicate) {
    List<T> filtered = as.stream().filter(predicate).collect(Collectors.toList());
    // When no element passes, the original list itself is returned rather than a copy; for
    // example, filtering [1,3] for even numbers returns [1,3].
    return filtered.isEmpty() ? as : filtered;
  }

  public static <T, K> Map<K, Set<T>> groupBy(Function<T, K> keyFn, Set<T> elements) {
    Map<K, Set<T>> returnMap = new LinkedHashMap<>();
    for (T elem : elements) {
      // Both the keys and the set under each key keep the order in which elements were first seen.
      Set<T> valueForKey = returnMap.computeIfAbsent(keyFn.apply(elem), key -> new LinkedHashSet<>());
      valueForKey.add(elem);
    }

    return returnMap;
  }

  public static <T> Stream<List<T>> powerSet(final List<T> list) {
    // The limit keeps 1 << size within int range: 30 elements give 2^30 subsets, while 31 would
    // shift into the sign bit and give a negative bound.
    if (list.size() > 30) {
      throw new IllegalArgumentException("list is too long");
    }
    // Each int i in [0, 2^n) is a bit mask that picks elements; for [a,b,c], i = 5 (binary 101)
    // sets bits 0 and 2 and gives [a,c]. Subsets are built lazily as the stream is consumed.
    return IntStream.range(0, 1 << list.size())
        .mapToObj(
            i -> {
              List<T> subset = new ArrayList<>();
              for (int j = 0; j < list.size(); j++) {
                if ((1L << j & i) != 0) {
                  subset.add(list.get(j));
                }
              }
              return subset;
            });
  }

  public static <T> List<T> repeat(T value, int count) {
    // A negative count gives an empty list; the result is fixed-size because Arrays.asList wraps
    // the array.
    T[] elements = (T[]) new Object[Integer.max(0, count)];
    Arrays.fill(elements, value);
    return Arrays.asList(elements);
  }
}
