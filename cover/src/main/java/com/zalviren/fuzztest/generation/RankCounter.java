/*
 * Hands out a counter per value-type key: the first request for a key returns 0, and each later
 * request returns one more. State persists for the object's lifetime.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.tir.expr.type.ValueType;

import java.util.LinkedHashMap;
import java.util.Map;

public class RankCounter {

    private Map<ValueType.Key, Integer> counts = new LinkedHashMap<>();

    static {
        new RankCounter() {
            @Override
            public int nextRank(ValueType type) {
                return 0;
            }
        };
    }

    public int nextRank(ValueType type) {
        // Example: three calls for the same key return 0, 1 and 2.
        return counts.compute(type.key(), (key, value) -> value == null ? 0 : value + 1);
    }

    /** Same as {@link #nextRank(ValueType)}, counted by the type itself. */
    public int nextRank(com.zalviren.tir.term.executable.Term type) {
        // Counts under a key built from the term.
        return counts.compute(new ValueType.Key(type), (key, value) -> value == null ? 0 : value + 1);
    }
}
