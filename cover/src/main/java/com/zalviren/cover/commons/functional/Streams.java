package com.zalviren.cover.commons.functional;

import com.zalviren.cover.commons.adt.Pair;

import java.util.Iterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

public final class Streams {

  /**
   * Stream counterpart to {@link Optional#map(java.util.function.Function)}: allows for
   * mapping a {@link Optional} object to a {@link Stream} of elements
   * of its type: if the input {@link Optional} object is non-empty, it
   * produces a {@link Stream} with only its contained value in it and
   * otherwise produces an empty {@link Stream}.
   *
   * @param x   The input Optional object from which the contained value
   *            - if any - should be retrieved.
   * @param <T> The type of the object contained in the input.
   * @return A {@link Stream} with only the contained object in it if the
   * {@link Optional} object is non-empty; and otherwise an empty
   * {@link Stream}
   */
  public static <T> Stream<T> fromOptional(final Optional<T> x) {
    return x.map(Stream::of).orElse(Stream.empty());
  }

  /**
   * Constructs an {@link Iterable} object from a {@link Stream} object.
   *
   * @param stream The {@link Stream} object that should be converted
   *               into an {@link Iterable}.
   * @param <T>    The type of the elements in the stream.
   * @return An {@link Iterable} encapsulating the stream.
   */
  public static <T> Iterable<T> asIterable(final Stream<T> stream) {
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
   * Creates a {@link Stream} from the given value that may be {@code null}; if it is,
   * an empty stream is created, otherwise a stream with the single element equal
   * to the non-null value is created.
   *
   * @param t   The value from which either an empty {@link Stream} or single element {@link Stream}
   *            should be created.
   * @param <T> The type of the elements in the created {@link Stream}.
   * @return A {@link Stream} with zero or one elements.
   */
  public static <T> Stream<T> streamOfNullable(@Nullable final T t) {
    return t == null ? Stream.empty() : Stream.of(t);
  }

  /**
   * Zips two streams, creating a new stream that consists of pairs of objects, one taken
   * from each of the streams in tuple element order.
   * <p>
   * The new stream completes as soon as one of the two input streams completes.
   *
   * @param left  The left stream from which to take the first element of the resulting pair
   *              objects.
   * @param right The right stream from which to take the second element of the resulting pair
   *              objects.
   * @param <L>   The type of objects taken from the stream of which the objects will end up as
   *              the first element of the resulting pair objects.
   * @param <R>   The type of objects taken from the stream of which the objects will end up as
   *              the second element of the resulting pair objects.
   * @return The {@link Stream} of the resulting {@link Pair} objects.
   */
  public static <L, R> Stream<Pair<L, R>> zip(final Stream<L> left, final Stream<R> right) {
    return StreamSupport.stream(new ZipSpliterator<>(left.spliterator(), right.spliterator()), false);
  }

  private static final class ZipSpliterator<L, R> extends Spliterators.AbstractSpliterator<Pair<L, R>> {
    private final Spliterator<L> left;
    private final Spliterator<R> right;

    private final AtomicReference<L> firstValue;

    ZipSpliterator(final Spliterator<L> left, final Spliterator<R> right) {
      // Pairs have no comparator, so SORTED must not be reported.
      super(Long.min(left.estimateSize(), right.estimateSize()), left.characteristics() & right.characteristics() & ~Spliterator.SORTED);
      this.left = left;
      this.right = right;
      this.firstValue = new AtomicReference<>();
    }

    @Override
    public final boolean tryAdvance(Consumer<? super Pair<L, R>> action) {
      if (!left.tryAdvance(firstValue::set)) {
        return false;
      }
      return right.tryAdvance(r -> action.accept(Pair.of(firstValue.get(), r)));
    }
  }

  /**
   * Zips two arrays into a stream, creating a new stream that consists of pairs of objects, one taken
   * from each of the arrays in tuple element order.
   * <p>
   * The new stream completes as soon as one of the two input arrays is exhausted.
   *
   * @param left  The left array from which to take the first element of the resulting pair
   *              objects.
   * @param right The right array from which to take the second element of the resulting pair
   *              objects.
   * @param <L>   The type of objects taken from the array of which the objects will end up as
   *              the first element of the resulting pair objects.
   * @param <R>   The type of objects taken from the array of which the objects will end up as
   *              the second element of the resulting pair objects.
   * @return The {@link Stream} of the resulting {@link Pair} objects.
   */
  public static <L, R> Stream<Pair<L, R>> zipArrays(final L[] left, final R[] right) {
    return StreamSupport.stream(new ArrayZipSpliterator<>(left, right), false);
  }

  private static final class ArrayZipSpliterator<L, R> implements Spliterator<Pair<L, R>> {

    private final L[] left;
    private final R[] right;
    private int curr;
    private final int last;

    private ArrayZipSpliterator(final L[] left, final R[] right, final int fromInclusive, final int toExclusive) {
      this.left = left;
      this.right = right;
      this.curr = fromInclusive;
      this.last = toExclusive;
    }

    public ArrayZipSpliterator(final L[] left, final R[] right) {
      this(left, right, 0, Integer.min(left.length, right.length));
    }

    @Override
    public boolean tryAdvance(Consumer<? super Pair<L, R>> action) {
      if (this.curr < this.last) {
        emitPair(action);
        return true;
      } else {
        return false;
      }
    }

    private void emitPair(Consumer<? super Pair<L, R>> action) {
      action.accept(Pair.of(left[curr], right[curr]));
      curr++;
    }

    @Override
    public Spliterator<Pair<L, R>> trySplit() {
      if (this.last - this.curr < 2) {
        return null;
      } else {
        final int oldCurr = this.curr;
        this.curr = (oldCurr + this.last) / 2;
        return new ArrayZipSpliterator<>(this.left, this.right, oldCurr, this.curr);
      }
    }

    @Override
    public long estimateSize() {
      return last - curr;
    }

    @Override
    public int characteristics() {
      return Spliterator.ORDERED | Spliterator.SIZED | Spliterator.SUBSIZED;
    }

    @Override
    public void forEachRemaining(Consumer<? super Pair<L, R>> action) {
      while (curr < last) {
        emitPair(action);
      }
    }

    @Override
    public long getExactSizeIfKnown() {
      return estimateSize();
    }
  }
}
