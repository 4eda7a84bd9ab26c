package com.zalviren.cover.commons.listeners;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.timing.TimeSeriesView;

import java.util.Collections;
import java.util.List;

/**
 * Provides timing callback API for the diffblue-cover.
 */
public interface TimingListener {
    /**
     * Called when we have timing for a method.
     */
    default void onEntry(
            final MethodGroup methodGroup,
            final TimeSeriesView entry) {
        // Forwards as a one-element list, so overriding onEntries alone receives both single and
        // grouped timings. Overriding onEntry stops this forwarding.
        onEntries(methodGroup, Collections.singletonList(entry));
    }

    /**
     * Called when we have timing for a group of methods.
     */
    default void onEntries(
            final MethodGroup methodGroup,
            final List<TimeSeriesView> entries) {
        // default noop method
    }

    /**
     * Shared placeholder group that onSingleEntry reports under when a timing has no group of its
     * own.
     */
    MethodGroup TIMED_METHOD_GROUP = new MethodGroup(
            Collections.singletonList(MethodIdentifier.of("TimedUserCodeInformation", "getTimeSeries", "()V")));

    /**
     * Called when we have timing for a method.
     */
    default void onSingleEntry(final TimeSeriesView entry) {
        // Goes through onEntry, so an override of onEntry also sees these entries.
        onEntry(TIMED_METHOD_GROUP, entry);
    }
}
