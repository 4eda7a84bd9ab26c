/*
 * Immutable snapshot of a time series. Its total is either given, summed from the segments, or
 * copied from another view such as a running recorder, whose timer readings are frozen at that
 * moment. Every constructor copies the segment list and then rejects duplicate ids through
 * validate. Equality and hashing use the view's shared rules, so a snapshot can equal any view
 * with the same values.
 */
package com.zalviren.cover.commons.timing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public final class TimeSeries implements TimeSeriesView
{
	private final String id;
	private final long totalDuration;
	private final List<TimeSegment> segments;

	@JsonCreator
	public TimeSeries(@JsonProperty("id") final String id,
	                  @JsonProperty("total") final long totalDurationNano,
	                  @JsonProperty("segments") final List<TimeSegment> timeSegments)
	{
		this.id = id;
		this.totalDuration = totalDurationNano;
		this.segments = new ArrayList<>(timeSegments);
		validate();
	}

	public TimeSeries(final String id, final List<TimeSegment> timeSegments)
	{
		this.id = id;
		// Summing makes the remainder segment zero: segments of 3 and 5 ns give a total of 8.
		this.totalDuration = sumDurations(timeSegments);
		this.segments = new ArrayList<>(timeSegments);
		validate();
	}

	public TimeSeries(final TimeSeriesView timeSeriesView)
	{
		this(timeSeriesView.getId(), timeSeriesView.getTotalDurationNano(), timeSeriesView.getTimeSegments());
	}

	@Override
	public final String getId()
	{
		return id;
	}

	@Override
	public final long getTotalDurationNano()
	{
		return totalDuration;
	}

	@Override
	public final List<TimeSegment> getTimeSegments()
	{
		return Collections.unmodifiableList(segments);
	}

	public static TimeSeries fromJson(final JSONObject json)
	{
		final String id = (String) json.get("id");
		// This json-simple layout uses the keys written by TimeSeriesView.toJson, not the Jackson
		// names "total" and "segments", and a missing number fails while unboxing.
		final long totalDuration = (long) json.get("totalDuration");
		final JSONArray timeSegmentsJson = (JSONArray) json.get("timeSegments");

		final List<TimeSegment> timeSegments = new ArrayList<>();
		for (final JSONObject timeSegmentJson : (List<JSONObject>) timeSegmentsJson)
		{
			final String subId = (String) timeSegmentJson.get("id");
			final long duration = (long) timeSegmentJson.get("duration");
			timeSegments.add(new TimeSegment(subId, duration));
		}

		return new TimeSeries(id, totalDuration, timeSegments);
	}

	@Override
	public final int hashCode()
	{
		return computeHash();
	}

	@Override
	public final boolean equals(final Object obj)
	{
		return sameAs(obj);
	}

	@Override
	public final String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("TimeSeries{");
		sb.append("id=").append(id);
		sb.append(",totalDuration=");
		// The total and the segments are shown in whole milliseconds, truncated.
		sb.append(getTotalSegment().getDuration(TimeUnit.MILLISECONDS));
		sb.append(",timeSegments=").append(segments);
		sb.append("}");
		return sb.toString();
	}
}
