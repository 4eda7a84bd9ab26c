/*
 * Supplies collectors that keep encounter order or sort their keys, and that merge duplicate keys
 * instead of failing. Most map collectors delegate to Collectors.toMap with a merge function and a
 * map factory. allPresentListCollector is a custom Collector whose NullableList container drops
 * its list when an absent Optional arrives, so the result holds either every value or nothing.
 */
package com.zalviren.cover.commons.stream;

import com.zalviren.cover.commons.adt.Pair;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class StreamCollectors {
  private StreamCollectors() {}

  /**
   * A LinkedHashSet keeps the first occurrence of each element, in encounter order.
   */
  public static <T> Collector<T, ?, Set<T>> toSet() {
    return Collectors.toCollection(LinkedHashSet::new);
  }

  public static <T, K, U> Collector<T, ?, LinkedHashMap<K, U>> toMap(
      Function<? super T, ? extends K> keyMapper, Function<? super T, ? extends U> valueMapper) {
    // On a duplicate key the first value wins, where plain Collectors.toMap would throw
    // IllegalStateException.
    return Collectors.toMap(keyMapper, valueMapper, (x, y) -> x, LinkedHashMap::new);
  }

  public static <T, K, U> Collector<T, ?, LinkedHashMap<K, U>> toMap(
      Function<? super T, ? extends K> keyMapper,
      Function<? super T, ? extends U> valueMapper,
      BinaryOperator<U> mergeFunction) {
    return Collectors.toMap(keyMapper, valueMapper, mergeFunction, LinkedHashMap::new);
  }

  public static <K, U>
      Collector<Map.Entry<? extends K, ? extends U>, ?, LinkedHashMap<K, U>> entryToMap() {
    return toMap(Map.Entry::getKey, Map.Entry::getValue);
  }

  public static <K, U>
  Collector<Pair<? extends K, ? extends U>, ?, LinkedHashMap<K, U>> pairToMap() {
    return toMap(Pair::getFirst, Pair::getSecond);
  }

  public static <T, K, U> Collector<T, ?, TreeMap<K, U>> toSortedMap(
      Function<? super T, ? extends K> keyMapper, Function<? super T, ? extends U> valueMapper) {
    // Keys follow their natural order, so they must be Comparable; a duplicate key keeps its first
    // value.
    return Collectors.toMap(keyMapper, valueMapper, (x, y) -> x, TreeMap::new);
  }

  public static <T, K> Collector<T, ?, TreeMap<K, Long>> toSumSortedMap(
      Function<? super T, ? extends K> keyMapper, Function<? super T, Long> valueMapper) {
    // Values of a repeated key are added: (k,2) then (k,3) leaves k=5.
    return Collectors.toMap(keyMapper, valueMapper, Long::sum, TreeMap::new);
  }

  public static <T, K, V> Collector<T, ?, LinkedHashMap<K, List<V>>> toListSortedMap(
      Function<? super T, ? extends K> keyMapper, Function<? super T, List<V>> valueMapper) {
    // Lists for a repeated key are joined into a new list, earlier values first; keys stay in
    // first-seen order.
    return Collectors.toMap(
        keyMapper,
        valueMapper,
        (existingValue, newValue) ->
            Stream.concat(existingValue.stream(), newValue.stream()).collect(Collectors.toList()),
        LinkedHashMap::new);
  }

  /**
   * Empty input gives Optional of an empty list; [Optional(1), Optional(2)] gives Optional([1,
   * 2]); any empty element gives Optional.empty.
   */
  public static <T> Collector<Optional<T>, ?, Optional<List<T>>> allPresentListCollector() {
    // The shared raw-typed instance is returned unchecked; it holds no state, because each
    // collection gets a new NullableList from the supplier.
    return AllPresentListCollector.INSTANCE;
  }

  private static class NullableList<T> {
    /**
     * Null records that an absent Optional was seen; once it is null it stays null, and later adds
     * are ignored.
     */
    @Nullable private List<T> list = new ArrayList<>();

    public Optional<List<T>> getList() {
      return Optional.ofNullable(list);
    }

    public void add(Optional<T> t) {
      if (list == null) {
        return;
      }
      if (t.isPresent()) {
        list.add(t.get());
      } else {
        list = null;
      }
    }

    /**
     * This container's elements stay ahead of the other's; if either side has seen an absent
     * value, the result is null.
     */
    public NullableList<T> combine(NullableList<T> other) {
      if (list != null) {
        if (other.list == null) {
          list = null;
        } else {
          list.addAll(other.list);
        }
      }
      return this;
    }
  }

  private static class AllPresentListCollector<T>
      implements Collector<Optional<T>, NullableList<T>, Optional<List<T>>> {
    public static final Collector INSTANCE = new AllPresentListCollector<>();

    @Override
    public Supplier<NullableList<T>> supplier() {
      return NullableList::new;
    }

    @Override
    public BiConsumer<NullableList<T>, Optional<T>> accumulator() {
      return NullableList::add;
    }

    @Override
    public BinaryOperator<NullableList<T>> combiner() {
      return NullableList::combine;
    }

    @Override
    public Function<NullableList<T>, Optional<List<T>>> finisher() {
      return NullableList::getList;
    }

    @Override
    public Set<Characteristics> characteristics() {
      // No characteristics: the finisher wraps the list in an Optional, so it is not an identity
      // finish, and element order matters.
      return EnumSet.noneOf(Characteristics.class);
    }
  }
}
