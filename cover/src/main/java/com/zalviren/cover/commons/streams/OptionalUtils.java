/*
 * Holds a helper that picks the first of two optionals holding a value.
 */
package com.zalviren.cover.commons.streams;

import java.util.Optional;

public final class OptionalUtils {
    private OptionalUtils() {}

    private static <T1> Optional<T1> firstPresent(Optional<T1> first, Optional<T1> second) {
        return first.isPresent() ? first : second;
    }
}
