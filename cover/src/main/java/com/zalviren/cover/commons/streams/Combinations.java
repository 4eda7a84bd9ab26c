package com.zalviren.cover.commons.streams;

import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.adt.Pair;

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

/**
 * Combinations generation.
 */
public final class Combinations {

    /**
     * Combines every element of the left spliterator with every element of the right iterable,
     * iterating the left elements in the outer loop:
     * <pre>
     * [[]].stream().zip([1, 2]) => [[1], [2]]
     *     [[1], [2]].stream().zip([3, 4] => [[1, 3], [1, 4], [2, 3], [2, 4]]
     * </pre>
     */
    static abstract class ZipSpliterator<T1, T2, P> extends Spliterators.AbstractSpliterator<P> {
        /**
         * Source of left values; consumed exactly once, in order.
         */
        private final Spliterator<T1> left;
        /**
         * Mutable holder for the current left value, so the tryAdvance lambdas can set it.
         */
        private final AtomicReference<T1> leftValue;
        /**
         * False once either side is exhausted. It stays false from then on, so tryAdvance keeps
         * returning false.
         */
        private boolean hasLeft;

        /**
         * Iterated again from the start for every left value, so it must support repeated
         * iteration.
         */
        private final Iterable<T2> right;
        private Spliterator<T2> rightSpliterator;

        /**
         * Size is reported as unknown (Long.MAX_VALUE). Characteristics are only those shared by
         * both sides, without the size ones.
         */
        ZipSpliterator(Spliterator<T1> left, Iterable<T2> right) {
            super(
                    Long.MAX_VALUE,
                    left.characteristics() & right.spliterator().characteristics()
                            & ~(Spliterator.SIZED | Spliterator.SUBSIZED));
            this.left = left;
            this.leftValue = new AtomicReference<>();
            // An empty right side makes the whole product empty, even when left has elements.
            this.hasLeft = left.tryAdvance(leftValue::set) && right.iterator().hasNext();
            this.right = right;
            this.rightSpliterator = right.spliterator();
        }

        protected abstract P combine(T1 value1, T2 value2);

        @Override
        public boolean tryAdvance(Consumer<? super P> action) {
            if (!hasLeft) return false;
            // Stays on the same left value until the right side is exhausted.
            if (rightSpliterator.tryAdvance(value -> emit(action, value))) return true;
            // Right side exhausted: move to the next left value, then restart the right side. Left
            // [a, b] with right [1, 2] emits (a,1), (a,2), (b,1), (b,2).
            hasLeft = left.tryAdvance(leftValue::set);
            if (!hasLeft) return false;
            rightSpliterator = right.spliterator();
            return rightSpliterator.tryAdvance(value -> emit(action, value));
        }

        private void emit(Consumer<? super P> action, T2 value) {
            action.accept(combine(leftValue.get(), value));
        }
    }

    /**
     * Combines each left value with each right value into a {@link Pair}.
     */
    static final class PairSpliterator<T1, T2> extends ZipSpliterator<T1, T2, Pair<T1, T2>> {
        PairSpliterator(Spliterator<T1> left, Iterable<T2> right) {
            super(left, right);
        }

        @Override
        protected Pair<T1, T2> combine(T1 value1, T2 value2) {
            return Pair.of(value1, value2);
        }
    }

    /**
     * Zip the left stream by appending the output to the preceding stream whose items are all lists.
     * This spliterator allows for lazy zipping of cartesian products.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static final class ListZipSpliterator<T> extends ZipSpliterator<List<T>, T, List<T>> {
        public ListZipSpliterator(Spliterator<? extends List<T>> left, Iterable<T> right) {
            // Raw casts widen the wildcard left type to the exact types the super constructor
            // expects.
            super((Spliterator)left, (Iterable)right);
        }

        @Override
        protected List<T> combine(List<T> value1, T value2) {
            return CollectionUtils.concat(value1, value2);
        }
    }

    /**
     * @return all pairs of an element of the first list with an element of the second list.
     */
    public static <T1, T2> Stream<Pair<T1, T2>> zip(List<T1> items1, List<T2> items2) {
        // Sequential stream: the first list varies slowest. Either list being empty gives an empty
        // stream.
        return StreamSupport.stream(new PairSpliterator<>(items1.spliterator(), items2), false);
    }

    /**
     * Applies mapper lazily per element. Size, splitting and characteristics are passed through
     * from the source unchanged.
     */
    static final class MappingSpliterator<T1, T2> implements Spliterator<T2> {
        private final Spliterator<T1> source;
        private final Function<T1, T2> mapper;

        public MappingSpliterator(Spliterator<T1> source, Function<T1, T2> mapper) {
            this.source = source;
            this.mapper = mapper;
        }

        @Override
        public final boolean tryAdvance(Consumer<? super T2> action) {
            return source.tryAdvance(value -> action.accept(mapper.apply(value)));
        }

        @Override
        public final Spliterator<T2> trySplit() {
            // A null split from the source means it cannot split. Otherwise the split-off part
            // gets the same mapper.
            return Optional.ofNullable(source.trySplit())
                    .map(subtree -> new MappingSpliterator<>(subtree, mapper))
                    .orElse(null);
        }

        @Override
        public final long estimateSize() {
            return source.estimateSize();
        }

        @Override
        public final int characteristics() {
            return source.characteristics();
        }

        @Override
        public final long getExactSizeIfKnown() {
            return source.getExactSizeIfKnown();
        }
    }

    /**
     * Lazy product, with the first list varying slowest. Any empty inner list gives an empty
     * stream. An empty outer list gives one empty list.
     */
    public static <T> Stream<List<T>> cartesianProduct(List<List<T>> lists) {
        Function<T, List<T>> singleton = Collections::singletonList;
        Spliterator<List<T>> spliterator = null;
        Iterator<List<T>> iterator = lists.iterator();
        if (iterator.hasNext()) {
            // Wrap each element of the first list in a singleton list.
            spliterator = new MappingSpliterator<>(iterator.next().spliterator(), singleton);
            while (iterator.hasNext()) {
                // Each further list adds one more zipping layer on top of the previous ones.
                spliterator = new ListZipSpliterator<>(spliterator, iterator.next());
            }
        } else {
            // Emit the neutral element if combining an empty list.
            spliterator = Collections.singletonList(Collections.<T>emptyList()).spliterator();
        }
        return StreamSupport.stream(spliterator, false);
    }
}
