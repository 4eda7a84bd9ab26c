/*
 * Hands out unique names by appending a number directly to the input, skipping 1. The instance
 * form records every name it returns, while the static form only checks a given list. For "a"
 * called three times the results are "a", "a2" and "a3".
 */
package com.zalviren.cover.commons.text;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Makes strings unique by appending a numeric suffix.
 */
public final class Uniquifier
{
	/**
	 * Holds the next suffix to try, stored under the returned name rather than the input, so a
	 * repeated "a" starts at 2 and steps past names already taken.
	 */
	private final Map<String, Integer> counts = new LinkedHashMap<>();

	private final Set<String> names = new LinkedHashSet<>();

	private static String withSuffix(final String name, @Nullable final Integer count)
	{
		if (count == null)
		{
			return name;
		}

		return name + count;
	}

	/**
	 * A null suffix means the bare name, so the first numbered form is 2.
	 */
	private static Integer nextSuffix(@Nullable final Integer last)
	{
		if (last == null)
		{
			return 2;
		}

		return last + 1;
	}

	public final String uniquify(final String unsafeName)
	{
		final Integer initialCount = counts.getOrDefault(unsafeName, null);
		final Integer freeCount = findFreeSuffix(unsafeName, names, initialCount);
		final String freeName = withSuffix(unsafeName, freeCount);
		names.add(freeName);
		counts.put(freeName, nextSuffix(freeCount));

		return freeName;
	}

	/**
	 * Finds a name not contained in the given list, without recording it.
	 */
	public static String uniquify(final String unsafeName, final List<String> names, @Nullable final Integer initialCount)
	{
		final Integer freeCount = findFreeSuffix(unsafeName, names, initialCount);
		return withSuffix(unsafeName, freeCount);
	}

	private static Integer findFreeSuffix(final String unsafeName, final Collection<String> names, @Nullable final Integer initialCount)
	{
		Integer suffix = initialCount;

		while (names.contains(withSuffix(unsafeName, suffix)))
		{
			suffix = nextSuffix(suffix);
		}

		return suffix;
	}
}
