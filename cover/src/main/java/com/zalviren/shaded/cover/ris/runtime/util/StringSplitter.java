/*
 * Pushes each piece between delimiters in left-to-right order and keeps empty ones: 'a,,b' split
 * at ',' gives 'a', '', 'b', and an input with no delimiter gives one piece.
 */
package com.zalviren.shaded.cover.ris.runtime.util;

// Splits a string by a char delimiter
public final class StringSplitter {
	public static ArrayStack<String> split(String input, char delim) {
		ArrayStack<String> result = new ArrayStack<String>();
		// prev starts at -1 so the first piece begins at index 0; a trailing delimiter leaves a
		// final empty piece.
		int prev = -1;
		int next = input.indexOf(delim);
		while (next != -1) {
			result.push(input.substring(prev + 1, next));
			prev = next;
			next = input.indexOf(delim, next + 1);
		}
		result.push(input.substring(prev + 1));
		return result;
	}
}
