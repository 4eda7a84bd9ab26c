/*
 * Builds stream collectors that keep insertion order, sort by key, sum counts per key, or gather
 * optionals all-or-nothing. The map collectors wrap Collectors.toMap with a chosen map supplier
 * and merge rule. toOptionalList hands out one shared collector whose per-collection
 * OptionalListAccumulator drops its list to null once an empty element appears, and the finisher
 * turns that null into an empty Optional.
 */
package com.zalviren.cover.commons.streams;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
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

public final class CollectorUtils {
    private CollectorUtils() {}

    public static <T> Collector<T, ?, Set<T>> toOrderedSet() {
        // LinkedHashSet keeps first-seen order and drops later duplicates, so [b, a, b] gives {b,
        // a}.
        return Collectors.toCollection(LinkedHashSet::new);
    }

    public static <T, K, U> Collector<T, ?, LinkedHashMap<K, U>> toLinkedHashMap(
            Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends U> valueMapper) {
        // On a duplicate key the merge keeps the first value instead of throwing as plain toMap
        // does, so (a,1),(a,2) gives {a=1}.
        return Collectors.toMap(keyMapper, valueMapper, (x, y) -> x, LinkedHashMap::new);
    }

    public static <T, K, U> Collector<T, ?, LinkedHashMap<K, U>> toLinkedHashMapMerging(
            Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends U> valueMapper,
            BinaryOperator<U> mergeFunction) {
        return Collectors.toMap(keyMapper, valueMapper, mergeFunction, LinkedHashMap::new);
    }

    public static <T, K, U> Collector<T, ?, TreeMap<K, U>> toTreeMap(
            Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends U> valueMapper) {
        // Same first-wins rule, but the TreeMap orders entries by the keys' natural order.
        return Collectors.toMap(keyMapper, valueMapper, (x, y) -> x, TreeMap::new);
    }

    public static <T, K> Collector<T, ?, TreeMap<K, Long>> toSummingTreeMap(
            Function<? super T, ? extends K> keyMapper,
            Function<? super T, Long> valueMapper) {
        // Values of equal keys are added, so (a,2),(a,3),(b,1) gives {a=5, b=1}.
        return Collectors.toMap(keyMapper, valueMapper, Long::sum, TreeMap::new);
    }

    /**
     * Accumulate <code>Optional&lt;T&gt;</code> elements into an <code>Optional&lt;List&lt;T&gt;&gt;</code>,
     * which is empty as soon as one element is empty.
     */
    @SuppressWarnings("unchecked")
    public static <T> Collector<Optional<T>, ?, Optional<List<T>>> toOptionalList() {
        // One shared instance serves every T because the collector keeps no state; each collection
        // gets a fresh accumulator from supplier().
        return AllPresentCollector.INSTANCE;
    }

    private static <T> List<T> concatLists(List<T> left, List<T> right) {
        return Stream.concat(left.stream(), right.stream()).collect(Collectors.toList());
    }

    private static final class AllPresentCollector<T>
            implements Collector<Optional<T>, OptionalListAccumulator<T>, Optional<List<T>>> {
        @SuppressWarnings("rawtypes")
        public final static Collector INSTANCE = new AllPresentCollector<>();

        @Override
        public final Supplier<OptionalListAccumulator<T>> supplier() {
            return () -> new OptionalListAccumulator<>();
        }

        @Override
        public final BiConsumer<OptionalListAccumulator<T>, Optional<T>> accumulator() {
            return OptionalListAccumulator::accumulate;
        }

        @Override
        public final BinaryOperator<OptionalListAccumulator<T>> combiner() {
            return OptionalListAccumulator::merge;
        }

        @Override
        public final Function<OptionalListAccumulator<T>, Optional<List<T>>> finisher() {
            return OptionalListAccumulator::toOptional;
        }

        @Override
        public final Set<Characteristics> characteristics() {
            // Without IDENTITY_FINISH the finisher always runs to turn the accumulator into an
            // Optional; without UNORDERED the list keeps encounter order.
            return EnumSet.noneOf(Characteristics.class);
        }
    }

    private static final class OptionalListAccumulator<T> {
        /**
         * Null means an empty element was seen; once null, it stays null.
         */
        @Nullable private List<T> values = new ArrayList<>();

        private OptionalListAccumulator() {}

        public final Optional<List<T>> toOptional() {
            // An empty stream yields an Optional holding an empty list, since values starts as an
            // empty list.
            return Optional.ofNullable(this.values);
        }

        public final void accumulate(Optional<T> element) {
            // Elements after the first empty one are ignored, so [1, empty, 3] ends with
            // Optional.empty().
            if (this.values == null) return;
            if (element.isPresent()) {
                this.values.add(element.get());
            } else {
                this.values = null;
            }
        }

        /**
         * Mutates and returns this; the result is null if either side saw an empty element,
         * otherwise the other's values are appended after this one's to keep encounter order.
         */
        public final OptionalListAccumulator<T> merge(OptionalListAccumulator<T> other) {
            if (this.values != null) {
                if (other.values == null) {
                    this.values = null;
                } else {
                    this.values.addAll(other.values);
                }
            }
            return this;
        }
    }
}
