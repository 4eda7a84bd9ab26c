package com.zalviren.cover.activation;

import java.time.LocalDate;

/** The date check by the local clock. */
final class FirstCheck {

  private FirstCheck() {}

  /** Whether today, by the local clock, is less than the given days after the build date. */
  static boolean passes(LocalDate buildDate, int days) {
    return LocalDate.now().isBefore(buildDate.plusDays(days));
  }
}
