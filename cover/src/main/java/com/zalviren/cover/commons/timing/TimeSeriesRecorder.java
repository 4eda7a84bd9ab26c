/*
 * Live time series whose readings are taken from its timers each time a getter runs, so the values
 * grow while the timers run. The total timer, named by the id plus "-total", is separate from the
 * segment timers, and callers resume and suspend each one themselves. The remainder segment shows
 * total time that no segment covered. Segment timers keep insertion order.
 */
package com.zalviren.cover.commons.timing;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Records a series of timed segments, each measured by its own timer,
 * together with a timer for the total duration.
 */
public final class TimeSeriesRecorder implements TimeSeriesView
{
	private final String id;
	private final Timer total;
	private final Map<String, Timer> segmentTimers;

	public TimeSeriesRecorder(final String id)
	{
		this.id = id;
		this.total = new StopWatchTimer(id + "-total");
		this.segmentTimers = new LinkedHashMap<>();
	}

	@JsonIgnore
	public final Timer getTotalTimer()
	{
		return total;
	}

	/**
	 * Rejecting a known id keeps the view free of duplicate segment ids.
	 */
	public final Timer newSegment(final String segmentId)
	{
		if (segmentTimers.containsKey(segmentId))
		{
			throw new IllegalArgumentException("TimeSegmentId already present: " + segmentId);
		}

		final StopWatchTimer timer = new StopWatchTimer(segmentId);

		segmentTimers.put(segmentId, timer);

		return timer;
	}

	public final Timer getOrCreateSegment(final String segmentId, final Supplier<Timer> timerFactory)
	{
		// Returns the existing timer for a known id, and the factory runs only when the id is
		// absent.
		return segmentTimers.computeIfAbsent(segmentId, id -> timerFactory.get());
	}

	@Override
	public final String getId()
	{
		return id;
	}

	@Override
	public final long getTotalDurationNano()
	{
		return total.nanoTime();
	}

	@Override
	public final List<TimeSegment> getTimeSegments()
	{
		final List<TimeSegment> segments = new ArrayList<>();
		for (final Map.Entry<String, Timer> timeSegmentEntry : segmentTimers.entrySet())
		{
			segments.add(new TimeSegment(timeSegmentEntry.getKey(), timeSegmentEntry.getValue().nanoTime()));
		}

		return segments;
	}

	@Override
	public final boolean equals(final Object obj)
	{
		return sameAs(obj);
	}

	@Override
	public final int hashCode()
	{
		return computeHash();
	}
}
