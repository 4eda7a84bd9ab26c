package com.zalviren.cover.commons.text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class TextSplitter
{
	public enum PartType
	{
		TEXT,
		SEPARATOR
	}

	public static final class Part
	{
		public final PartType type;
		public final String text;

		private Part(final PartType type, final String text)
		{
			this.type = type;
			this.text = text;
		}

		public static Part ofText(final String text)
		{
			return new Part(PartType.TEXT, text);
		}

		public static Part ofSeparator(final String text)
		{
			return new Part(PartType.SEPARATOR, text);
		}
	}

	/**
	 * Splits text on the given RegEx pattern and returns a list of
	 * text-parts and separator-parts.
	 * The separator-parts are all content that was matched by the pattern.
	 * The text-parts are all other parts between matches.
	 * Returns only a single text-part, if the pattern cannot be found in the text.
	 */
	public static List<Part> split(final Pattern pattern, final String text)
	{

		final List<Part> parts = new ArrayList<>();

		final Matcher matcher = pattern.matcher(text);
		int lastPartEnd = 0;

		while (matcher.find())
		{
			// This text part is empty when matches are adjacent or the first match starts at 0.
			// For example, splitting "a,,b" on "," gives a, ",", "", ",", b.
			parts.add(Part.ofText(text.substring(lastPartEnd, matcher.start())));
			parts.add(Part.ofSeparator(matcher.group()));
			lastPartEnd = matcher.end();
		}

		// The trailing text part is always added, even when empty. The result therefore alternates
		// text and separator, starts and ends with text, and has odd length.
		parts.add(Part.ofText(text.substring(lastPartEnd)));

		return parts;
	}

	/**
	 * Finds the earliest match at or after the anchor among all matchers.
	 * If several matches start at the same index, the longest one wins.
	 */
	private static Optional<Matcher> findNextMatch(final List<Matcher> matchers, final int anchor)
	{
		// Ordering is by earlier start first, since the start difference is reversed so max picks
		// the smallest start, then by larger end. Indices are non-negative, so the subtraction
		// cannot overflow.
		final Comparator<Matcher> comparator = (a, b) ->
		{
			if (a.start() == b.start())
			{
				return a.end() - b.end();
			}

			return b.start() - a.start();
		};

		// find(anchor) resets each matcher, so every call rescans all patterns from the anchor. On
		// a full tie the earlier pattern in the list wins.
		return matchers.stream().filter(m -> m.find(anchor)).max(comparator);
	}

	/**
	 * Splits text on the given collection of RegEx patterns and returns a list of
	 * text-parts and separator-parts.
	 * The separator-parts are all content that was matched by some pattern.
	 * The text-parts are all other parts between matches.
	 * Returns only a single text-part, if none of the patterns can be found in the text.
	 * The matches get discovered globally, so patterns are not in priority order.
	 * For example, the following code leads to a single match:
	 * `splitAny(Arrays.asList(Pattern.compile("abc"), Pattern.compile(".")), "abc");`,
	 * because `abc` is the longest match starting at index 0.
	 */
	public static List<Part> splitAny(final List<Pattern> patterns, final String text)
	{

		final List<Part> parts = new ArrayList<>();

		final List<Matcher> matchers = patterns.stream().map(p -> p.matcher(text)).collect(Collectors.toList());
		int lastPartEnd = 0;
		Optional<Matcher> newMatch = findNextMatch(matchers, 0);

		while (newMatch.isPresent())
		{
			parts.add(Part.ofText(text.substring(lastPartEnd, newMatch.get().start())));
			parts.add(Part.ofSeparator(newMatch.get().group()));
			lastPartEnd = newMatch.get().end();

			// The search resumes at the end of the chosen match (one character further for an empty
			// match), so overlapping matches from other patterns are dropped.
			final int nextAnchor = newMatch.get().start() == newMatch.get().end() ? lastPartEnd + 1 : lastPartEnd;
			newMatch = nextAnchor <= text.length() ? findNextMatch(matchers, nextAnchor) : Optional.empty();
		}

		parts.add(Part.ofText(text.substring(lastPartEnd)));

		return parts;
	}
}
