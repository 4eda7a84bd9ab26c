package com.zalviren.cover.utils;

import java.util.List;

/** Lists formatted for people to read, in messages and in debugging output. */
public final class TextFormat {

  private TextFormat() {
  }

  /** The entries on one line, separated by commas: "dev, test". */
  public static String join(final List<String> entries) {
    return String.join(", ", entries);
  }

  /**
   * The items one per line, each indented and preceded by its index:
   * "  0: first\n  1: second". An empty list gives an empty string.
   */
  public static String formatList(final List<?> items) {
    final int width = String.valueOf(Math.max(0, items.size() - 1)).length();
    final StringBuilder result = new StringBuilder();
    for (int i = 0; i < items.size(); i++) {
      if (i > 0) {
        result.append(System.lineSeparator());
      }
      result.append(StringUtils.indent(1))
          .append(String.format("%" + width + "d: ", i))
          .append(items.get(i));
    }
    return result.toString();
  }
}
