package com.zalviren.cover.utils;

import java.util.List;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Common functions for working with strings.
 */
public final class TextUtils {
  /**
   * Only ASCII letters, digits and underscore are allowed. Input with any other character, such as
   * '$' or a non-ASCII letter, is returned unchanged by humanize.
   */
  private static final Pattern identifierPattern = Pattern.compile("^[A-Za-z0-9_]*$");
  /**
   * Splits only where a lowercase letter or digit meets an uppercase letter. "fooBar2Baz" becomes
   * "foo Bar2 Baz", but "HTTPServer" keeps its capital run unsplit.
   */
  private static final Pattern camelCaseBoundaryPattern = Pattern.compile("([a-z0-9])([A-Z])");

  public static String lowercaseFirst(String s) {
    if (s == null || s.isEmpty()) return s;
    return Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }

  public static String uppercaseFirst(String s) {
    if (s == null || s.isEmpty()) return s;
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * Lowercases a leading run of non-lowercase characters but keeps the last one when lowercase
   * follows it. "URLParser" becomes "urlParser", "Foo" becomes "foo", and "ABC" becomes "abc".
   * Digits count as part of the run: "AB1c" becomes "ab1c".
   */
  public static String lowercaseLeadingCapitals(String s) {
    if (s == null || s.isEmpty()) return s;
    for (int i = 0; i < s.length(); i++) {
      if (Character.isLowerCase(s.charAt(i))) {
        if (i == 0) {
          return s;
        }
        if (i == 1) {
          return lowercaseFirst(s);
        }
        return s.substring(0, i - 1).toLowerCase() + s.substring(i - 1);
      }
    }
    return s.toLowerCase();
  }

  /**
   * Returns a "humanized" rendition of an identifier, e.g: "FooBar_baz123" becomes
   * "Foo Bar baz123".
   * @param s An identifier.
   * @return The identifier humanized.
   */
  public static String humanize(String s) {
    if (s == null || s.isEmpty()) return s;
    if (!identifierPattern.matcher(s).matches()) return s;
    // Camel-case boundaries are split before underscores become spaces, then the first letter is
    // capitalized: "foo_barBaz" becomes "Foo bar Baz".
    return uppercaseFirst(camelCaseBoundaryPattern.matcher(s).replaceAll("$1 $2").replace('_', ' '));
  }

  /**
   * Returns true if the specified string starts with any of the specified prefixes.
   *
   * @param prefixes prefixes to test whether the specified string starts with.
   * @param text String to test.
   * @return true if the specified string starts with any of the specified prefixes.
   */
  public static boolean startsWithAny(List<String> prefixes, String text) {
    // An empty list gives false. An empty prefix matches every text.
    return prefixes.stream().anyMatch(text::startsWith);
  }

  /**
   * Two spaces per level. A level of zero or less gives an empty string.
   */
  public static String indentation(int level) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < level; i++) {
      sb.append("  ");
    }
    return sb.toString();
  }

  public static String indentLines(String s, int level) {
    String indent = indentation(level);
    // Indents after each "\n", so a trailing newline leaves a final line holding only the indent.
    return indent + s.replaceAll("\n", "\n" + indent);
  }

  /**
   * Cuts the output at maxLength characters, noting how many were left out.
   */
  public static String truncateOutput(String output, int maxLength) {
    // With maxLength 90, a 100-character output gives its first 90 characters plus " ... (10 more)".
    if (output.length() <= maxLength) {
      return output;
    }
    return String.format(
        "%s ... (%d more)", output.substring(0, maxLength), output.length() - maxLength);
  }

  /**
   * Negates the given expression unless flag is set in which case it is just
   * passed through.
   *
   * @param expression - an expression which might be negated
   * @param flag - whether or not to negate the expression
   * @return logically negated expression, or the same expression if flag is set
   */
  public static String negateUnless(String expression, boolean flag) {
    return flag ? expression : "!" + expression;
  }

  /**
   * Splits a string into lines on "\n" or "\r\n", keeping trailing empty lines.
   *
   * @param printableValue The value of an io redirection stream.
   * @return The lines representing the stream.
   */
  public static String[] splitLines(@Nullable final String printableValue) {
    // Null gives no lines. An empty string gives one empty line, because the -1 limit keeps
    // trailing empty strings. "a\r\nb\n" gives ["a", "b", ""].
    if (printableValue == null) {
      return new String[]{};
    }
    // regex matches a line feed, optionally preceded by a carriage return
    String[] lines = printableValue.split("\\r?\\n", -1);
    if (lines == null) {
      return new String[]{};
    }
    return lines;
  }

  /**
   * Returns formatted duration in the given duration in nanoseconds.
   */
  public static String formatDuration(long durationNanos) {
    // Comparisons are strict, so exactly 10 s falls into the one-decimal branch as "10.0s".
    // 1_500_000_000 gives "1.5s". The decimal forms use the default locale's separator. Zero and
    // negative values use the nanosecond form.
    if (durationNanos > 10_000_000_000L) {
      // over 10 sec
      return String.format("%ds", durationNanos / 1_000_000_000L);
    } else if (durationNanos > 1_000_000_000L) {
      // 1-10 sec
      return String.format("%.1fs", (double) durationNanos / 1_000_000_000L);
    } else if (durationNanos > 10_000_000L) {
      // 10-1000 ms
      return String.format("%dms", durationNanos / 1_000_000L);
    } else if (durationNanos > 1_000_000L) {
      // 1-10ms
      return String.format("%.1fms", (double) durationNanos / 1_000_000L);
    } else if (durationNanos > 10_000L) {
      // 10-1000 us
      return String.format("%d\u03bcs", durationNanos / 1_000L);
    } else if (durationNanos > 1_000L) {
      // 1-10 us
      return String.format("%.1f\u03bcs", (double) durationNanos / 1_000L);
    } else {
      return String.format("%dns", durationNanos);
    }
  }

  /**
   * isSpaceChar is added because isWhitespace excludes no-break spaces such as U+00A0.
   */
  public static final IntPredicate whitespaceChar = (codePoint) -> Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint);
  /**
   * Controls that count as whitespace, such as tab and line feed, are not treated as
   * non-printable.
   */
  public static final IntPredicate nonPrintableChar =
      (codePoint) -> (Character.isISOControl(codePoint) || Character.getType(codePoint) == Character.OTHER_SYMBOL) && !whitespaceChar.test(codePoint);

  static {
    // Regex to match ANSI escape sequences.
    Pattern.compile("(?:\u001b\\[[0-?]*[ -/]*[@-~])");
  }

  /**
   * Translates characters likely to be found in real output into machine-distinguishable
   * representations, e. g.:
   * - '\n' maps to "lf".
   * - '\r' maps to "cr".
   * - '\u00a0' maps to "nbsp".
   *
   * Other characters map to their lowercased Unicode name, e. g. '\ufffd' maps to
   * "replacement character", or, if they have none, to "u" followed by four lowercase
   * hex digits.
   */
  public static String charName(int ch) {
    // Fixed short names take precedence over Unicode names, so '-' gives "dash" rather than
    // "hyphen-minus".
    switch (ch) {
      case '\n':
        return "lf";
      case '\r':
        return "cr";
      case '\t':
        return "tab";
      case '\u00a0':
        return "nbsp";
      case '`':
        return "backtick";
      case '-':
        return "dash";
      case '/':
        return "slash";
      case '\\':
        return "backslash";
      case '.':
        return "dot";
      case '_':
        return "underscore";
    }
    String name = Character.getName(ch);
    if (name != null) {
      return name.toLowerCase();
    }
    // Reached when getName returns null, as for unassigned code points. Code points above U+FFFF
    // print more than four hex digits.
    return String.format("u%04x", ch);
  }
}
