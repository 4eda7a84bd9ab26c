/*
 * Static string helpers for case changes, readable labels, stripping terminal escape codes,
 * splitting lines, trimming lists and formatting durations. Several of them pass null or empty
 * input back unchanged. Some build on each other: decamelcase uses upperCaseFirst,
 * lowerCaseInitialCaps uses lowerCaseFirst, and maxLength29ListFormat shortens entries with
 * maxLength6StringFormat.
 */
package com.zalviren.cover.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class StringUtils {

  public static String lowerCaseFirst(String input) {
    if (input == null || "".equals(input)) {
      return input;
    } else {
      return Character.toLowerCase(input.charAt(0)) + input.substring(1);
    }
  }

  public static String upperCaseFirst(String input) {
    if (input == null || "".equals(input)) {
      return input;
    } else {
      return Character.toUpperCase(input.charAt(0)) + input.substring(1);
    }
  }

  /**
   * Lower-cases the leading run of capitals but keeps the last capital before the first lowercase
   * letter. For example, "URLParser" finds 'a' at i=4 and gives "url" + "Parser". "Foo" gives
   * "foo", "abc" is unchanged, and "ABC" has no lowercase letter so it becomes "abc".
   */
  public static String lowerCaseInitialCaps(String input) {
    if (input == null || "".equals(input)) {
      return input;
    } else {
      for (int i = 0; i < input.length(); i++) {
        if (Character.isLowerCase(input.charAt(i))) {
          if (i == 0) {
            return input;
          } else if (i == 1) {
            return lowerCaseFirst(input);
          } else {
            return input.substring(0, i - 1).toLowerCase() + input.substring(i - 1);
          }
        }
      }
      return input.toLowerCase();
    }
  }

  private static final long NANO_IN_UNIT = 1_000_000_000;
  private static final long NANO_IN_MILLIS = 1_000_000;
  private static final long NANO_IN_MICROS = 1_000;

  /**
   * Matches an ANSI control sequence: ESC and '[', then parameter bytes 0x30-0x3F, intermediate
   * bytes 0x20-0x2F and one final byte 0x40-0x7E, as in ESC[2J.
   */
  public static final String ESCAPE_SEQUENCE_PATTERN = "(?:\u001b\\[[0-?]*[ -/]*[@-~])";

  /**
   * Removes the escape sequences enhancing the readability of the outputs (e.g. clearing the
   * screen).
   *
   * @param input the input with escape sequences to be clean.
   * @return the same input without escape sequences.
   */
  public static String removeEscapeSequences(String input) {
    if (input == null || "".equals(input)) {
      return input;
    }
    return input.replaceAll(StringUtils.ESCAPE_SEQUENCE_PATTERN, "");
  }

  public static String decamelcase(String input) {
    if (input == null || "".equals(input)) {
      return input;
    } else {
      // Only identifier-like text made of letters, digits and underscores is converted; anything
      // else comes back as is.
      if (!input.matches("^[A-Za-z0-9_]*$")) {
        return input;
      }
      // A space goes between a lowercase letter or digit and the capital after it, and underscores
      // become spaces. For example, "maxPromptTokens" becomes "Max Prompt Tokens" and "foo_bar"
      // becomes "Foo bar".
      return upperCaseFirst(input.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' '));
    }
  }

  public static boolean hasPrefixAmong(List<String> prefixes, String name) {
    return prefixes.stream().anyMatch(prefix -> name.startsWith(prefix));
  }

  public static String escapeSpecialChars(String string) {
    return string.replace("\n", "\\n").replace("\t", "\\t");
  }

  public static String indent(int depth) {
    final StringBuilder s = new StringBuilder();
    for (int i = 0; i < depth; i++) {
      s.append("  ");
    }
    return s.toString();
  }

  public static String indentLines(String lines, int depth) {
    final String indent = indent(depth);
    // Every newline is followed by the indent, so depth 1 turns "a\nb" into "  a\n  b", and a
    // trailing newline leaves a trailing indent.
    return indent + lines.replaceAll("\n", "\n" + indent);
  }

  public static String longString(String s, int max) {
    if (s.length() <= max) return s;
    // For example, longString("abcdefgh", 3) gives "abc ... (5 more)".
    return String.format("%s ... (%d more)", s.substring(0, max), s.length() - max);
  }

  public static boolean isPrintableChar(char value) {
    return !Character.isISOControl(value);
  }

  public static String booleanify(String s, boolean v) {
    if (v) return s;
    return "!" + s;
  }

  private static final String CRLF_OR_LF = "\\r?\\n";

  public static String[] lines(@Nullable String text) {
    if (text == null) return new String[0];
    // The limit -1 keeps trailing empty lines, so "a\r\nb\n" gives ["a", "b", ""] and "" gives
    // [""].
    final var split = text.split(CRLF_OR_LF, -1);
    if (split == null) return new String[0];
    return split;
  }

  public static List<String> splitByCommaTrimAndGetNonEmpty(String input) {
    // For example, "a, ,b," gives [a, b].
    return Arrays.stream(input.split(","))
        .map(String::trim)
        .filter(el -> !el.isEmpty())
        .collect(Collectors.toList());
  }

  public static String maxLength29ListFormat(List<String> entries) {
    if (entries.isEmpty()) {
      return "";
    }
    // Each entry is quoted and joined. If the whole text is under 30 characters it is returned as
    // is, so ["ab", "cd"] gives "\"ab\", \"cd\"".
    final String allEntries = entries.stream().collect(Collectors.joining("\", \"", "\"", "\""));
    if (allEntries.length() < 30) {
      return allEntries;
    }

    // Longer lists show only the first two entries, each shortened, plus a count of the rest. For
    // example, "alphabetical", "beta", "gamma", "delta" gives "\"al..al\", \"beta\", 2 more".
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append("\"").append(maxLength6StringFormat(entries.get(0))).append("\"");
    if (entries.size() > 1) {
      strBuilder.append(", ");
      strBuilder.append("\"").append(maxLength6StringFormat(entries.get(1))).append("\"");
    }
    if (entries.size() > 2) {
      strBuilder.append(", ");
      strBuilder.append(entries.size() - 2).append(" more");
    }
    return strBuilder.toString();
  }

  private static String maxLength6StringFormat(String word) {
    if (word.length() <= 6) {
      return word;
    }
    // Words of seven or more characters keep their first and last two characters around "..",
    // always giving six characters.
    return word.substring(0, 2) + ".." + word.substring(word.length() - 2);
  }

  /**
   * The thresholds are strict, so exactly 1_000_000_000 falls through to "1000ms", while
   * 1_500_000_000 gives "1.5s". The integer branches truncate, so 25_900_000_000 gives "25s". The
   * decimal separator follows the default locale.
   */
  public static String nanoDurationToString(long nanoTime) {
    if (nanoTime > 10_000_000_000L) { // 10s
      return String.format("%ds", nanoTime / NANO_IN_UNIT);
    } else if (nanoTime > NANO_IN_UNIT) { // 1s
      return String.format("%.1fs", nanoTime / (double) NANO_IN_UNIT);
    } else if (nanoTime > 10 * NANO_IN_MILLIS) { // 10ms
      return String.format("%dms", nanoTime / NANO_IN_MILLIS);
    } else if (nanoTime > NANO_IN_MILLIS) { // 1ms
      return String.format("%.1fms", nanoTime / (double) NANO_IN_MILLIS);
    } else if (nanoTime > 10 * NANO_IN_MICROS) { // 10μs
      return String.format("%dμs", nanoTime / NANO_IN_MICROS);
    } else if (nanoTime > NANO_IN_MICROS) { // 1μs
      return String.format("%.1fμs", nanoTime / (double) NANO_IN_MICROS);
    } else {
      return String.format("%dns", nanoTime);
    }
  }

  public StringUtils() {}
}
