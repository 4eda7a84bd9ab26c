package com.zalviren.cover.activation;

import java.time.LocalDate;
import java.time.ZoneOffset;

/** The date check by the UTC clock. */
final class SecondCheck {

  private SecondCheck() {}

  /** Whether today, in UTC, is less than the given days after the build date. */
  static boolean passes(LocalDate buildDate, int days) {
    return LocalDate.now(ZoneOffset.UTC).isBefore(buildDate.plusDays(days));
  }
}
