package com.zalviren.cover.commons.util;

import com.zalviren.cover.commons.adt.Pair;

import java.util.Iterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

/** Additional utilities related to streams. */
public class Streams {
  private Streams() {}

  /**
   * Convert a stream to an iterable.
   *
   * <p>Note that attempts to call {@link Iterable#iterator()} on the result more than once result
   * in an {@link IllegalStateException} due to the single-use nature of streams.
   */
  public static <T> Iterable<T> asIterable(final Stream<T> stream) {
    return new Iterable<T>() {
      @Override
      public final Iterator<T> iterator() {
        return stream.iterator();
      }

      @Override
      public final void forEach(final Consumer<? super T> action) {
        stream.forEach(action);
      }

      @Override
      public final Spliterator<T> spliterator() {
        return stream.spliterator();
      }
    };
  }

  public static <T> Stream<T> ofNullable(@Nullable T t) {
    if (t == null) {
      return Stream.empty();
    } else {
      return Stream.of(t);
    }
  }

  private static final class ZipSpliterator<T1, T2>
      extends Spliterators.AbstractSpliterator<Pair<T1, T2>> {
    private final AtomicReference<T1> first;
    private final Spliterator<T1> left;
    private final Spliterator<T2> right;

    ZipSpliterator(final Spliterator<T1> left, final Spliterator<T2> right) {
      // Pairs have no comparator, so SORTED must not be reported
      super(Long.min(left.estimateSize(), right.estimateSize()),
          left.characteristics() & right.characteristics() & ~Spliterator.SORTED);
      this.left = left;
      this.right = right;
      this.first = new AtomicReference<>();
    }

    @Override
    public final boolean tryAdvance(Consumer<? super Pair<T1, T2>> action) {
      if (!left.tryAdvance(first::set)) {
        return false;
      }
      assert (action != null && right != null && first != null) : String.format(
          "Unexpectedly null value of spliterator2 (%s), value1 (%s), or action (%s)", right, first,
          action);
      return right.tryAdvance(second -> action.accept(Pair.of(first.get(), second)));
    }
  }

  /** Zip two streams together into a stream of pairs. */
  public static <T1, T2> Stream<Pair<T1, T2>> zip(final Stream<T1> left, final Stream<T2> right) {
    return StreamSupport.stream(new ZipSpliterator<>(left.spliterator(), right.spliterator()),
        false);
  }

  private static final class ArrayZipSpliterator<T1, T2>
      implements Spliterator<Pair<T1, T2>> {
    private final T1[] firsts;
    private final T2[] seconds;
    private int index;
    private final int end;

    private ArrayZipSpliterator(final T1[] firsts, final T2[] seconds, int index, int end) {
      this.firsts = firsts;
      this.seconds = seconds;
      this.index = index;
      this.end = end;
    }

    public ArrayZipSpliterator(final T1[] firsts, final T2[] seconds) {
      this(firsts, seconds, 0, Integer.min(firsts.length, seconds.length));
    }

    @Override
    public final boolean tryAdvance(Consumer<? super Pair<T1, T2>> action) {
      if (this.index < this.end) {
        emitPair(action);
        return true;
      }
      return false;
    }

    private void emitPair(Consumer<? super Pair<T1, T2>> action) {
      action.accept(Pair.of(this.firsts[this.index], this.seconds[this.index]));
      ++this.index;
    }

    @Override
    public final Spliterator<Pair<T1, T2>> trySplit() {
      if (this.end - this.index < 2) {
        return null;
      }
      int originalIndex = this.index;
      this.index = (originalIndex + end) / 2;
      return new ArrayZipSpliterator<>(this.firsts, this.seconds, originalIndex, this.index);
    }

    @Override
    public final long estimateSize() {
      return this.end - this.index;
    }

    @Override
    public final int characteristics() {
      return ORDERED
          | SIZED
          | SUBSIZED;
    }

    @Override
    public final void forEachRemaining(Consumer<? super Pair<T1, T2>> action) {
      for (; this.index < this.end; ) {
        emitPair(action);
      }
    }

    @Override
    public final long getExactSizeIfKnown() {
      return estimateSize();
    }
  }

  /** Zip two arrays together into a stream of pairs. */
  public static <T1, T2> Stream<Pair<T1, T2>> zipArrays(final T1[] left, final T2[] right) {
    return StreamSupport.stream(new ArrayZipSpliterator<>(left, right), false);
  }

  /** Extract the optionally present element from the optional as a stream. */
  public static <T> Stream<T> fromOptional(Optional<T> optional) {
    return optional.map(Stream::of).orElse(Stream.empty());
  }

  /**
   * Walk the stream while elements match the predicate and return the last matching element
   * before the first one that does not match, if any.
   */
  public static <T> Optional<T> findFirstMatching(Predicate<? super T> predicate, Stream<T> source) {
    Spliterator<T> spliterator = source.spliterator();
    AtomicReference<T> match = new AtomicReference<>();
    AtomicBoolean go = new AtomicBoolean(false);
    while (spliterator.tryAdvance(value -> {
      if (predicate.test(value)) { match.set(value); } else {go.set(true);}
    }) && ! go.get()) { // advance until an element fails the predicate
    }
    return Optional.ofNullable(match.get());
  }
}
