package com.zalviren.cover.report;

import com.zalviren.cover.commons.reflect.MethodGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks how often each object is recorded and the index it was first seen at.
 */
@SuppressWarnings("all")
public class ReportStatistics<T> {
    private int nextPosition = 0;

    private final Map<T, Integer> seenPositions = new LinkedHashMap<>();

    private final Map<T, Integer> testsPer = new LinkedHashMap<>();

    private final Map<T, Integer> extraCounts = new LinkedHashMap<>();

    /**
     * Every call increments the object's count, but a position is assigned only on the first call.
     */
    public final void record(T object) {
        testsPer.merge(object, 1, Integer::sum);
        if (!seenPositions.containsKey(object)) {
            seenPositions.put(object, nextPosition);
            // A MethodGroup reserves one position per method. For example, a class with 3 methods
            // recorded first takes position 0, and the next new object gets 3. A class with no
            // methods shares its position with the next object.
            if (object instanceof MethodGroup) {
                // ClassInfos have multiple method ids, so we need to advance more
                nextPosition += ((MethodGroup) object).getMethods().size();
            } else {
                nextPosition += 1;
            }
        }
    }

    public Map<T, Integer> getTestsPer() {
        return testsPer;
    }

    /**
     * Returns -1 for an object that was never recorded.
     */
    public int getSeenPosition(T key) {
        return seenPositions.getOrDefault(key, -1);
    }
}
