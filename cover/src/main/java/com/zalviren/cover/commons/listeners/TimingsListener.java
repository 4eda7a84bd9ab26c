package com.zalviren.cover.commons.listeners;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.timer.TimeSeries;

import java.util.Collections;
import java.util.List;

/**
 * A listener that is interested in the time it takes to run various phases, once we know the time,
 * tell people.
 */
public interface TimingsListener {

    /**
     * Reports the timings for a method group as a single-element list.
     *
     * @param methodGroup the method names that we've just produced a test for
     * @param timings the time series for the method group
     */
    default void onTimings(MethodGroup methodGroup, TimeSeries timings) {
        // Forwards to the list overload, so implementations need override only that one to receive
        // both single and multiple series.
        onTimings(methodGroup, Collections.singletonList(timings));
    }

    /**
     * Called with the timings for a method group.
     * 
     * @param methodGroup the method names that we've just produced a test for
     * @param timings a list of time series for the method group
     */
    default void onTimings(MethodGroup methodGroup, List<TimeSeries> timings) {}

    /**
     * Fake method group used to report class indexing ("TypeSolving") timings.
     */
    MethodGroup INDEXING_METHOD_GROUP = new MethodGroup(Collections.singletonList(
                    MethodIdentifier.of("TimedUserCodeInformation", "getTimeSeries", "()V")));

    /**
     * Indexing timings arrive as an ordinary onTimings call; listeners recognise them by comparing
     * against INDEXING_METHOD_GROUP.
     */
    default void onIndexingTimings(TimeSeries timings) {
        onTimings(INDEXING_METHOD_GROUP, timings);
    }
}
