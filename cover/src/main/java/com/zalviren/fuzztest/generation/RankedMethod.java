/*
 * Pairs a method identifier with an optional assigned-field name and an integer rank, as the
 * method lookups produce. All three fields are public and final.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.cover.commons.reflect.MethodIdentifier;

import java.util.Optional;

/**
 * Ordering uses rank alone, ascending. fieldName is present only for lookups that know which field
 * the method assigns.
 */
public final class RankedMethod implements Comparable<RankedMethod> {

    public final MethodIdentifier method;

    public final Optional<String> fieldName;

    public final int rank;

    public RankedMethod(MethodIdentifier method,
                        Optional<String> fieldName,
                        int rank) {
        this.method = method;
        this.fieldName = fieldName;
        this.rank = rank;
    }

    @Override
    public final String toString() {
        return "method \"" + method + " with rank " + rank + (fieldName.isPresent() ?
                " and field " + fieldName.get() : "");
    }

    @Override
    public final int compareTo(RankedMethod o) {
        // Example: ranks 0 and -1 compare as 1, so the rank -1 method sorts first. Equal ranks
        // compare as 0 whatever the method or field.
        return Integer.compare(this.rank, o.rank);
    }
}
