/*
 * Collects the values of present optionals into a read-only list in encounter order and skips the
 * empty ones, so [1, empty, 2] gives [1, 2].
 */
package com.zalviren.cover.commons.streams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Collect all the present values of the optional inputs, discarding all the empty inputs.
 */
public final class PresentValuesCollector<T>
        implements Collector<Optional<T>, List<T>, List<T>> {
    @Override
    public final Supplier<List<T>> supplier() {
        return ArrayList::new;
    }

    @Override
    public final BiConsumer<List<T>, Optional<T>> accumulator() {
        return (list, optional) -> optional.ifPresent(list::add);
    }

    @Override
    public final BinaryOperator<List<T>> combiner() {
        // Builds a new list with the left part's values before the right part's, leaving both
        // inputs unchanged.
        return (list, other) -> Stream.concat(list.stream(), other.stream())
                .collect(Collectors.toList());
    }

    @Override
    public final Function<List<T>, List<T>> finisher() {
        return Collections::unmodifiableList;
    }

    @Override
    public final Set<Characteristics> characteristics() {
        // No IDENTITY_FINISH, so the finisher above always wraps the result as read-only.
        return Collections.emptySet();
    }
}
