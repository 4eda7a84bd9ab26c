package com.zalviren.cover.commons.timing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * View of a series of timed segments.
 * <p>
 * Json deserialization is handled by the TimeSeries class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
@JsonDeserialize(as = TimeSeries.class)
public interface TimeSeriesView
{
	/**
	 * @return identifier of the time series.
	 */
	@JsonProperty("id")
	String getId();

	/**
	 * @return list of timed segments.
	 */
	@JsonProperty("segments")
	List<TimeSegment> getTimeSegments();

	/**
	 * @return total duration in nanoseconds.
	 */
	@JsonProperty("total")
	long getTotalDurationNano();

	/**
	 * @return total duration as a segment with id "~total".
	 */
	@JsonIgnore
	default TimeSegment getTotalSegment()
	{
		return new TimeSegment("~total", getTotalDurationNano());
	}

	/**
	 * @return total duration of time that is not covered by any segment.
	 */
	@JsonIgnore
	default TimeSegment getRemainderSegment()
	{
		// This is negative when the segments sum to more than the total. For example, a total of
		// 10 ms with segments of 4 and 3 ms gives 3 ms.
		final long remainder = getTotalDurationNano() - sumDurations(getTimeSegments());
		return new TimeSegment("~remainder", remainder);
	}

	/**
	 * Throws if any segment id occurs more than once.
	 */
	default void validate()
	{
		// Only ids are checked. Durations and the total are not.
		final Set<String> duplicates = findDuplicateIds(getTimeSegments());
		if (!duplicates.isEmpty())
		{
			throw new IllegalArgumentException("Found duplicate: " + duplicates);
		}
	}

	default long sumDurations(final List<TimeSegment> segments)
	{
		return segments.stream().mapToLong(TimeSegment::getDurationNano).sum();
	}

	default Set<String> findDuplicateIds(final List<TimeSegment> segments)
	{
		final Set<String> duplicateIds = new LinkedHashSet<>();
		final Set<String> distinctIds = new LinkedHashSet<>();
		for (final TimeSegment segment : segments)
		{
			// An id seen three times is still reported once.
			if (distinctIds.contains(segment.getId()))
			{
				duplicateIds.add(segment.getId());
			}

			distinctIds.add(segment.getId());
		}

		return duplicateIds;
	}

	default JSONObject toJson()
	{
		final JSONArray subJsons = new JSONArray();
		for (final TimeSegment segment : getTimeSegments())
		{
			subJsons.add(segment.toJson());
		}

		final JSONObject json = new JSONObject();

		json.put("id", getId());
		// These keys, totalDuration and timeSegments, differ from the Jackson property names total
		// and segments.
		json.put("totalDuration", getTotalDurationNano());
		json.put("timeSegments", subJsons);

		return json;
	}

	default boolean sameAs(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		if (obj == null)
		{
			return false;
		}

		// Any implementation can equal any other, such as a TimeSeries and a recorder with
		// matching values.
		if (!(obj instanceof TimeSeriesView))
		{
			return false;
		}

		final TimeSeriesView other = (TimeSeriesView) obj;

		if (!getId().equals(other.getId()))
		{
			return false;
		}

		if (getTotalDurationNano() != other.getTotalDurationNano())
		{
			return false;
		}

		// Order matters, so the same segments in a different order are unequal.
		return Arrays.equals(getTimeSegments().toArray(), other.getTimeSegments().toArray());
	}

	@JsonIgnore
	default int computeHash()
	{
		// Uses the same fields as sameAs, so equal views hash alike across implementations.
		return Objects.hash(getId(), getTotalSegment(), Objects.hash(getTimeSegments().toArray()));
	}
}
