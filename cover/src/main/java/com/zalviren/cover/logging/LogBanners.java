package com.zalviren.cover.logging;

public final class LogBanners {
  /**
   * Starts the log section with visually prominent banner text. The heading should be a
   * human-friendly title for the section following it.
   */
  public static String formatHeading(String heading) {
    final String lineSeparator =
        "\n================================================================================";
    // Gives a newline, a rule of '=', a newline, "= " plus the heading, a newline and another
    // rule. There is no trailing newline.
    return lineSeparator + "\n" + "= " + heading + lineSeparator;
  }

  /**
   * Starts the log section with visually distinct banner text. The heading should be a
   * human-friendly title for the section following it.
   */
  public static String formatSubheading(String heading) {
    final String lineSeparator =
        "\n--------------------------------------------------------------------------------";
    return lineSeparator + "\n" + "- " + heading + lineSeparator;
  }
}
