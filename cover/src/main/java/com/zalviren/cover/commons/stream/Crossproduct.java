/*
 * Builds lazy Cartesian products of iterables, iterators and spliterators, returned as
 * spliterators, iterators or sequential streams. AbstractProductSpliterator pairs each value of a
 * first spliterator with every value of a second iterable, and opens a fresh spliterator over the
 * second for each first value, so the second must be iterable more than once. Two-way products
 * yield Pair objects. An n-way product wraps the first factor in MappingSpliterator to get
 * one-element lists, then stacks one list-appending spliterator per extra factor. In every product
 * the second or last factor varies fastest.
 */
package com.zalviren.cover.commons.stream;

import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.adt.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class Crossproduct {
  /**
   * Keeps the first side's current value in a reference that the tryAdvance lambdas read, and
   * replays the second iterable from its start whenever the first side moves on. Example: first
   * [a, b] and second [1, 2] yield (a,1), (a,2), (b,1), (b,2).
   */
  abstract static class AbstractProductSpliterator<T1, T2, P> extends Spliterators.AbstractSpliterator<P> {
    private final Spliterator<T1> firstSpliterator;
    private final AtomicReference<T1> currentFirstValue;
    /**
     * Becomes false once either side is found empty or the first side is used up; tryAdvance then
     * returns false straight away.
     */
    private boolean active;
    private final Iterable<T2> secondIterable;
    private Spliterator<T2> secondSpliterator;

    AbstractProductSpliterator(Spliterator<T1> first, Iterable<T2> second) {
      // the size is unknown and there is no comparator, so neither SIZED nor SORTED is reported
      super(
          Long.MAX_VALUE,
          first.characteristics() & second.spliterator().characteristics()
              & ~(Spliterator.SIZED | Spliterator.SORTED));
      firstSpliterator = first;
      currentFirstValue = new AtomicReference<>();
      // The first value is read here, so building the spliterator already consumes one element of
      // the first spliterator; an empty second iterable makes the product empty from the start.
      active = firstSpliterator.tryAdvance(currentFirstValue::set) && second.iterator().hasNext();
      secondIterable = second;
      secondSpliterator = second.spliterator();
    }

    /**
     * Combines one value from each side into one product element; subclasses choose its shape.
     */
    protected abstract P pair(T1 x, T2 y);

    @Override
    public boolean tryAdvance(Consumer<? super P> consumer) {
      if (!active) {
        return false;
      }
      // Pairs the next second-side value with the current first value; control falls through only
      // when the second side is exhausted.
      if (secondSpliterator.tryAdvance(secondValue -> produce(consumer, secondValue))) {
        return true;
      }
      // Moves the first side on; once it is used up, the product is finished.
      active = firstSpliterator.tryAdvance(currentFirstValue::set);
      if (!active) {
        return false;
      }
      // Restarts the second side from its beginning for the new first value.
      secondSpliterator = secondIterable.spliterator();
      return secondSpliterator.tryAdvance(secondValue -> produce(consumer, secondValue));
    }

    private void produce(Consumer<? super P> consumer, T2 secondValue) {
      consumer.accept(pair(currentFirstValue.get(), secondValue));
    }
  }

  static class PairProductSpliterator<T1, T2>
      extends AbstractProductSpliterator<T1, T2, Pair<T1, T2>> {
    PairProductSpliterator(Spliterator<T1> first, Iterable<T2> second) {
      super(first, second);
    }

    @Override
    protected Pair<T1, T2> pair(T1 x, T2 y) {
      return Pair.of(x, y);
    }
  }

  /**
   * Adds one more factor to an n-way product: each incoming list is combined with each value of
   * the second iterable through CollectionUtils.concat.
   */
  public static class ListAppendingProductSpliterator<T>
      extends AbstractProductSpliterator<List<T>, T, List<T>> {
    public ListAppendingProductSpliterator(Spliterator<List<T>> first, Iterable<T> second) {
      super(first, second);
    }

    @Override
    protected List<T> pair(List<T> x, T y) {
      return CollectionUtils.concat(x, y);
    }
  }

  public static <T1, T2> Spliterator<Pair<T1, T2>> crossProductSpliterator(
      Spliterator<T1> first, Iterable<T2> second) {
    return new PairProductSpliterator<>(first, second);
  }

  public static <T1, T2> Iterator<Pair<T1, T2>> crossProductIterator(
      Spliterator<T1> first, Iterable<T2> second) {
    return Spliterators.iterator(crossProductSpliterator(first, second));
  }

  public static <T1, T2> Stream<Pair<T1, T2>> crossProductStream(
      Spliterator<T1> first, Iterable<T2> second) {
    // Every stream factory here passes false, so the returned streams start sequential.
    return StreamSupport.stream(crossProductSpliterator(first, second), false);
  }

  public static <T1, T2> Spliterator<Pair<T1, T2>> crossProductSpliterator(
      Iterator<T1> first, Iterable<T2> second) {
    // A spliterator over a plain iterator has no characteristics, and characteristics are
    // intersected, so this product reports none either.
    return new PairProductSpliterator<>(Spliterators.spliteratorUnknownSize(first, 0), second);
  }

  public static <T1, T2> Iterator<Pair<T1, T2>> crossProductIterator(
      Iterator<T1> first, Iterable<T2> second) {
    return Spliterators.iterator(crossProductSpliterator(first, second));
  }

  public static <T1, T2> Stream<Pair<T1, T2>> crossProductStream(
      Iterator<T1> first, Iterable<T2> second) {
    return StreamSupport.stream(crossProductSpliterator(first, second), false);
  }

  public static <T1, T2> Spliterator<Pair<T1, T2>> crossProductSpliterator(
      Iterable<T1> first, Iterable<T2> second) {
    return new PairProductSpliterator<>(first.spliterator(), second);
  }

  public static <T1, T2> Iterator<Pair<T1, T2>> crossProductIterator(
      Iterable<T1> first, Iterable<T2> second) {
    return Spliterators.iterator(crossProductSpliterator(first, second));
  }

  public static <T1, T2> Stream<Pair<T1, T2>> crossProductStream(
      Iterable<T1> first, Iterable<T2> second) {
    return StreamSupport.stream(crossProductSpliterator(first, second), false);
  }

  static class MappingSpliterator<T1, T2> implements Spliterator<T2> {
    private final Spliterator<T1> spliterator;
    private final Function<T1, T2> map;

    public MappingSpliterator(Spliterator<T1> spliterator, Function<T1, T2> map) {
      this.spliterator = spliterator;
      this.map = map;
    }

    @Override
    public boolean tryAdvance(Consumer<? super T2> consumer) {
      return spliterator.tryAdvance(value -> consumer.accept(map.apply(value)));
    }

    @Override
    public Spliterator<T2> trySplit() {
      // A split of the source is wrapped with the same map; null passes through when the source
      // cannot split.
      return Optional.ofNullable(spliterator.trySplit())
          .map(s -> new MappingSpliterator<>(s, map))
          .orElse(null);
    }

    @Override
    public long estimateSize() {
      return spliterator.estimateSize();
    }

    @Override
    public int characteristics() {
      // mapped values have no comparator, so SORTED is not passed on; map may merge values, so
      // DISTINCT is not passed on either
      return spliterator.characteristics() & ~(Spliterator.SORTED | Spliterator.DISTINCT);
    }

    @Override
    public long getExactSizeIfKnown() {
      return spliterator.getExactSizeIfKnown();
    }
  }

  public static <T1, T2> Spliterator<T2> mappingSpliterator(
      Spliterator<T1> spliterator, Function<T1, T2> map) {
    return new MappingSpliterator<>(spliterator, map);
  }

  /**
   * Chains the factors left to right, so the last factor varies fastest. Example: [[1, 2], [3, 4]]
   * gives [1,3], [1,4], [2,3], [2,4]. Every factor after the first is iterated once per prefix,
   * while the first is read only once.
   */
  public static <T> Spliterator<List<T>> crossProductSpliterator(Iterator<? extends Iterable<T>> factors) {
    if (!factors.hasNext()) {
      // No factors gives exactly one empty list, the single element of an empty product.
      return Collections.singletonList(Collections.<T>emptyList()).spliterator();
    }
    Spliterator<List<T>> listSpliterator = mappingSpliterator(factors.next().spliterator(), Collections::singletonList);
    while (factors.hasNext()) {
      listSpliterator = new ListAppendingProductSpliterator<>(listSpliterator, factors.next());
    }
    return listSpliterator;
  }

  public static <T> Spliterator<List<T>> crossProductSpliterator(Iterable<? extends Iterable<T>> factors) {
    return crossProductSpliterator(factors.iterator());
  }

  @SafeVarargs
  public static <T> Spliterator<List<T>> crossProductSpliterator(Iterable<T>...factors) {
    return crossProductSpliterator(Arrays.asList(factors));
  }

  public static <T> Stream<List<T>> crossProductStream(Iterator<? extends Iterable<T>> factors) {
    return StreamSupport.stream(crossProductSpliterator(factors), false);
  }

  public static <T> Stream<List<T>> crossProductStream(Iterable<? extends Iterable<T>> factors) {
    return StreamSupport.stream(crossProductSpliterator(factors), false);
  }

  @SafeVarargs
  public static <T> Stream<List<T>> crossProductStream(Iterable<T>...factors) {
    return StreamSupport.stream(crossProductSpliterator(factors), false);
  }
}
