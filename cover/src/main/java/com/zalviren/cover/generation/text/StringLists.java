/*
 * Converts between comma-separated text and lists of strings.
 */
package com.zalviren.cover.generation.text;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class StringLists {
  /**
   * Drops empty items without trimming: "a,,b" gives [a, b] and "" gives an empty list.
   */
  public static List<String> splitList(String text) {
    final List<String> list =
        Arrays.stream(text.split(",")).collect(Collectors.toList());
    return list.stream().filter(value -> !value.isEmpty()).collect(Collectors.toList());
  }

  /**
   * Wraps each value in double quotes and joins them with ", ", so [x, y] gives "x", "y".
   */
  public static String joinQuoted(List<String> titleColumn) {
    return titleColumn.stream()
        .map(value -> "\"" + value + '"')
        .collect(Collectors.joining(", "));
  }

  private StringLists() {}
}
