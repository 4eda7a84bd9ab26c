package com.zalviren.cover.commons.timing;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;

/**
 * Immutable model of a timed segment within a time series.
 */
public final class TimeSegment
{
	private final String id;
	private final long duration;

	public TimeSegment(final String id, final long duration)
	{
		this.id = id;
		this.duration = duration;
	}

	/**
	 * @return id of this time segment.
	 */
	public final String getId()
	{
		return id;
	}

	/**
	 * @return duration of this time segment in nanoseconds.
	 */
	public final long getDurationNano()
	{
		return duration;
	}

	/**
	 * @return duration of this time segment in the given unit.
	 */
	public final long getDuration(final TimeUnit timeUnit)
	{
		// The conversion truncates, so 1,999,999 ns gives 1 ms.
		return timeUnit.convert(getDurationNano(), TimeUnit.NANOSECONDS);
	}

	public final JSONObject toJson()
	{
		final JSONObject json = new JSONObject();

		json.put("id", id);
		json.put("duration", this.duration);

		return json;
	}

	@Override
	public final int hashCode()
	{
		// Uses the same fields as equals, so equal segments hash alike.
		return Objects.hash(id, duration);
	}

	@Override
	public final boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}

		// Exact class check, so a subclass instance never equals a TimeSegment.
		if (getClass() != obj.getClass())
		{
			return false;
		}

		final TimeSegment other = (TimeSegment) obj;
		// A null id makes this throw NullPointerException.
		if (!id.equals(other.id))
		{
			return false;
		}

		if (duration != other.duration)
		{
			return false;
		}

		return true;
	}

	@Override
	public final String toString()
	{
		return String.format("{id=%s,duration=%d}", id, getDuration(TimeUnit.MILLISECONDS));
	}
}
