package com.zalviren.cover.commons.function;

import com.zalviren.cover.commons.adt.Pair;

import java.util.Iterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

/**
 * Utility functions for use with streams.
 */
@SuppressWarnings("checkstyle:MissingJavadocType")
public class StreamUtils {

  private StreamUtils() {}

  /**
   * Treat a {@link java.util.stream.Stream} as an {@link Iterable}.
   *
   * <p>Useful in {@code for} loops.
   */
  public static <T> Iterable<T> iterable(Stream<T> stream) {
    // Every method consumes the same stream, so the Iterable can be used only once. A second
    // iterator(), forEach or spliterator() throws IllegalStateException.
    return new Iterable<T>() {
      @Override
      public Iterator<T> iterator() {
        return stream.iterator();
      }

      @Override
      public void forEach(Consumer<? super T> action) {
        stream.forEach(action);
      }

      @Override
      public Spliterator<T> spliterator() {
        return stream.spliterator();
      }
    };
  }

  /**
   * Converts a nullable value into an empty or singleton stream.
   */
  public static <T> Stream<T> ofNullable(@Nullable T value) {
    return value == null ? Stream.<T>empty() : Stream.of(value);
  }

  /**
   * Pairs elements by position and stops as soon as either input runs out.
   */
  private static class ZipSpliterator<T1, T2>
      extends Spliterators.AbstractSpliterator<Pair<T1, T2>> {

    /**
     * A holder that lets the lambda pass the first element on to the second advance.
     */
    private final AtomicReference<T1> value1;
    private final Spliterator<T1> spliterator1;
    private final Spliterator<T2> spliterator2;

    ZipSpliterator(Spliterator<T1> spliterator1, Spliterator<T2> spliterator2) {
      // The smaller estimate is used, and ANDing keeps only the flags both inputs report, less
      // SORTED, since pairs have no natural order.
      super(Long.min(spliterator1.estimateSize(), spliterator2.estimateSize()),
          spliterator1.characteristics() & spliterator2.characteristics() & ~Spliterator.SORTED);
      this.spliterator1 = spliterator1;
      this.spliterator2 = spliterator2;
      value1 = new AtomicReference<>();
    }

    @Override
    public boolean tryAdvance(Consumer<? super Pair<T1, T2>> action) {
      // The first input advances before the second. When the second is shorter, one extra element
      // of the first is consumed and dropped.
      if (!spliterator1.tryAdvance(value1::set)) {
        return false;
      }
      return spliterator2.tryAdvance(value2 -> action.accept(Pair.of(value1.get(), value2)));
    }
  }

  /**
   * Create a {@link Pair} of all the corresponding elements in the two streams.
   *
   * <p>The resulting stream will always have the same size as the smaller of the two
   * input streams.
   */
  public static <T1, T2> Stream<Pair<T1, T2>> zip(Stream<T1> stream1, Stream<T2> stream2) {
    return StreamSupport.stream(
        new ZipSpliterator<T1, T2>(stream1.spliterator(), stream2.spliterator()),
        false);
  }

  /**
   * Walks indices [current, bound) of both arrays in place; the arrays are read, not copied.
   */
  private static class ArrayZipSpliterator<T1, T2> implements Spliterator<Pair<T1, T2>> {

    private final T1[] first;
    private final T2[] second;
    private int current;
    private final int bound;

    private ArrayZipSpliterator(T1[] first, T2[] second, int current, int bound) {
      this.first = first;
      this.second = second;
      this.current = current;
      this.bound = bound;
    }

    public ArrayZipSpliterator(T1[] first, T2[] second) {
      // The bound is the shorter length, so the tail of the longer array is never read.
      this(first, second, 0, Integer.min(first.length, second.length));
    }

    @Override
    public boolean tryAdvance(Consumer<? super Pair<T1, T2>> action) {
      if (current < bound) {
        consume(action);
        return true;
      }
      return false;
    }

    private void consume(Consumer<? super Pair<T1, T2>> action) {
      action.accept(Pair.of(first[current], second[current]));
      current++;
    }

    @Override
    public Spliterator<Pair<T1, T2>> trySplit() {
      // A single remaining element is not worth splitting.
      if (bound - current < 2) {
        return null;
      }
      int start = current;
      // The prefix is handed out and this keeps the rest. For current 0 and bound 5, the split
      // gets indices 0-1 and this keeps 2-4.
      current = (start + bound) / 2;
      return new ArrayZipSpliterator<>(first, second, start, current);
    }

    @Override
    public long estimateSize() {
      return bound - current;
    }

    @Override
    public int characteristics() {
      return Spliterator.SIZED        // We know how many elements this array has
          | Spliterator.SUBSIZED      // Splits also have a known size
          | Spliterator.ORDERED;
    }

    @Override
    public void forEachRemaining(Consumer<? super Pair<T1, T2>> action) {
      while (current < bound) {
        consume(action);
      }
    }

    @Override
    public long getExactSizeIfKnown() {
      return estimateSize();
    }
  }

  /**
   * Create a {@link Pair} of all the corresponding elements in the two arrays.
   *
   * <p>The resulting stream will always have the same size as the smaller of the two
   * input arrays.
   */
  public static <T1, T2> Stream<Pair<T1, T2>> zip(T1[] array1, T2[] array2) {
    return StreamSupport.stream(new ArrayZipSpliterator<T1, T2>(array1, array2), false);
  }

  /**
   * Convert an {@link Optional} to a stream with a maximum of 1 element, defaulting to an empty
   * stream.
   */
  public static <T> Stream<T> ofOptional(Optional<T> value) {
    @SuppressWarnings("unchecked")
    Stream<T> ret = value
        .map(Stream::of)
        .orElse(Stream.<T>empty());
    return ret;
  }

  /**
   * Concatenate more than two streams into a single stream.
   */
  @SafeVarargs
  public static <T> Stream<T> concat(Stream<? extends T>... streams) {
    // The streams are read lazily in argument order, and flatMap closes each one after its
    // elements are used.
    return Stream.of(streams).flatMap(Function.identity());
  }
}
