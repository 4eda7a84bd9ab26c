/*
 * Visibility levels ordered from least to most restrictive, with comparisons based on ordinal.
 * Labels are matched case-insensitively.
 */
package com.zalviren.cover.commons.messages;

import java.util.Arrays;
import java.util.Optional;

public enum Visibility {
  SHOW_ALWAYS("always"),
  SHOW_VERBOSE("verbose"),
  SHOW_LOGFILE_ONLY("log-only"),
  SHOW_SUPPORT_ONLY("support-only");

  public final String label;

  Visibility(String label) {
    this.label = label;
  }

  public static Optional<Visibility> lookUp(String label) {
    if (label == null) {
      return Optional.empty();
    }
    // Example: "LOG-ONLY" is lowercased and matches SHOW_LOGFILE_ONLY, while an unknown label
    // gives empty.
    return Arrays.stream(Visibility.values()).filter(v -> v.label.equals(label.toLowerCase()))
      .findFirst();
  }

  /**
   * Returns the more restrictive of the two, so min(SHOW_ALWAYS, SHOW_VERBOSE) is SHOW_VERBOSE.
   */
  public static Visibility min(Visibility v1, Visibility v2) {
    if (v1.ordinal() < v2.ordinal()) {
      return v2;
    }
    return v1;
  }

  public final boolean isLessRestrictiveOrEqual(Visibility other) {
    return this.ordinal() <= other.ordinal();
  }
}
