package com.zalviren.cover.commons.text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PatternUtils {

  public static final String LINE_BREAK_MATCHER = "\\R";

  public enum SplitItemKind {
    TEXT,
    SEPARATOR
  }

  public static class SplitItem {
    public final SplitItemKind kind;
    public final String value;

    private SplitItem(SplitItemKind kind, String value) {
      this.kind = kind;
      this.value = value;
    }

    public static SplitItem text(String s) {
      return new SplitItem(SplitItemKind.TEXT, s);
    }

    public static SplitItem separator(String s) {
      return new SplitItem(SplitItemKind.SEPARATOR, s);
    }
  }

  /**
   * Splits into a sequence of the separators and the text between them. In particular, if the pattern
   * does not occur in the string then the sequence consists of the string's only text.
   */
  public static List<SplitItem> split(Pattern pattern, String s) {
    // Always starts and ends with TEXT and alternates, so k matches give 2k + 1 items. For
    // example, "," on "a,,b" gives a | , | "" | , | b.
    List<SplitItem> result = new ArrayList<>();
    final Matcher matcher = pattern.matcher(s);
    int previousEnd = 0;
    while (matcher.find()) {
      // Text between adjacent matches is an empty string, not skipped.
      result.add(SplitItem.text(s.substring(previousEnd, matcher.start())));
      result.add(SplitItem.separator(matcher.group()));
      previousEnd = matcher.end();
    }
    result.add(SplitItem.text(s.substring(previousEnd)));
    return result;
  }

  /**
   * Returns a string which is the same as input, but all instances of regex in input are replaced by
   * replacer.apply of the actual instance of regex. For example, a replacer of {@code _ -> "FOO"}
   * will ensure that all instances of regex in {@code inputStr} will be replaced with a literal FOO,
   * while a replacer of {@code s -> s + "BAR"} will ensure that all instances of
   * regex in {@code inputStr} will have {@code "BAR"} appended.
   *
   * @param inputStr input
   * @param regex regex to replace
   * @param replacer the function that returns what to replace the occurence of regex with
   */
  public static String replaceInString(String inputStr, String regex, Function<String, String> replacer) {
    return replaceInString(inputStr, Pattern.compile(regex), replacer);
  }

  /**
   * Returns a string which is the same as input, but all instances of regex in input are replaced
   * by replacer.apply of the actual instance of regex. For example, a replacer of {@code _ -> "FOO"}
   * will ensure that all instances of regex in {@code inputStr} will be replaced with a literal FOO,
   * while a replacer of {@code s -> s + "BAR"} will ensure that all instances of regex in
   * {@code inputStr} will have {@code "BAR"} appended.
   *
   * @param inputStr input
   * @param regex regex to replace
   * @param replacer the function that returns what to replace the occurence of regex with
   */
  public static String replaceInString(String inputStr,
      Pattern regex, Function<String, String> replacer) {
    // The replacer's output is appended literally, unlike Matcher.replaceAll where "$" and "\" are
    // special.
    StringBuilder outStr = new StringBuilder();
    for (SplitItem splitItem : split(regex, inputStr)) {
      switch (splitItem.kind) {
        case TEXT:
          outStr.append(splitItem.value);
          break;
        case SEPARATOR:
          outStr.append(replacer.apply(splitItem.value));
          break;
        // Unreachable while SplitItemKind has only two values.
        default:
          throw new IllegalStateException("Unexpected SplitItemKind: " + splitItem.kind);
      }
    }
    return outStr.toString();
  }

  /**
   * Finds the leftmost match from {@code start} in a set of matchers. If several matchers have a
   * match at that leftmost position then the longest one wins; between equally long ones the winner
   * is arbitrary. If none of the matchers has a match then an empty Optional is returned.
   */
  public static Optional<Matcher> findLongestMatch(List<Matcher> matchers, int start) {
    // An earlier start ranks higher, and at the same start a later end ranks higher, so max()
    // picks the leftmost, then longest match. Indices are non-negative string positions, so
    // subtraction cannot overflow.
    Comparator<Matcher> comparator =
        (m1, m2) -> m1.start() == m2.start() ? m1.end() - m2.end() : m2.start() - m1.start();
    // find(start) resets each matcher and searches from start, leaving each matcher holding its
    // own match state. Matchers without a match are dropped.
    return matchers.stream().filter(m -> m.find(start)).max(comparator);
  }

  /**
   * Splits into a sequence of the separators and the text between them. In particular, if the pattern
   * does not occur in the string then the sequence consists of the string's only text.
   *
   * If multiple patterns are passed in, the split is done by the leftmost match, and among matches at
   * the same position by the longest one. For example, for the string "ABCDE" and patterns "B", "B.."
   * and ".D.", each pattern first matches at index 1 ("B", "BCD" and "BCD"); the longest, "BCD", is
   * chosen, and no further match is found after it.
   *
   * Overall then calling splitByLongest with these patterns on string "ABCDE" gives |A|BCD|E|
   */
  public static List<SplitItem> splitByLongest(List<Pattern> patterns, String s) {
    List<SplitItem> result = new ArrayList<>();

    // One matcher per pattern, reused across iterations, because findLongestMatch resets them on
    // every call.
    final List<Matcher> matchers =
        patterns.stream()
            .map(pattern -> pattern.matcher(s))
            .collect(Collectors.toList());

    int previousEnd = 0;
    Optional<Matcher> lastMatch = findLongestMatch(matchers, previousEnd);
    while (lastMatch.isPresent()) {
      result.add(SplitItem.text(s.substring(previousEnd, lastMatch.get().start())));
      result.add(SplitItem.separator(lastMatch.get().group()));
      // The next search starts after the chosen match, so matches overlapping it are ignored. In
      // the "ABCDE" example, nothing is found after "BCD".
      previousEnd = lastMatch.get().end();
      int nextStart = lastMatch.get().start() == previousEnd ? previousEnd + 1 : previousEnd;
      lastMatch = nextStart > s.length() ? Optional.empty() : findLongestMatch(matchers, nextStart);
    }
    result.add(SplitItem.text(s.substring(previousEnd)));

    return result;
  }
}
