package com.zalviren.cover.commons.text;

/**
 * Allows constructing string representations lazily via format-strings when they are actually needed instead of constructing them beforehand.
 */
public final class LazyFormat
{
	/**
	 * Formatting runs on every toString call, so format errors show up there and not here.
	 */
	public static Object format(final String format, final Object... args)
	{
		return new Object()
		{
			@Override
			public final String toString()
			{
				return String.format(format, args);
			}
		};
	}
}
