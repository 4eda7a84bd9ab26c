package com.zalviren.cover.utils;

/** Short text forms of flags for descriptions in logs, such as {@code +sp} or {@code -sp}. */
public final class FlagFormatter {

  private FlagFormatter() {}

  /** The flag's name, prefixed with + when it is set and - when it is not. */
  public static String format(final String name, final boolean value) {
    return (value ? "+" : "-") + name;
  }
}
