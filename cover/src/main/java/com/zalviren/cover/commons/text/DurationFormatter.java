package com.zalviren.cover.commons.text;

import java.time.Duration;

public class DurationFormatter {
  private static final int MINUTES_PER_HOUR = 60;
  private static final int SECONDS_PER_MINUTE = 60;

  /**
   * Prints a Duration in the format #h #m #s where:
   *
   * <p>
   * - leading zero fields are omitted
   *
   * <p>
   * - the seconds are always printed
   *
   * <p>
   * - the durations are in H M S
   *
   * <p>
   * Examples - PT0H0M10S -> 10s - PT10M -> 10m 0s - PT1M45S -> 1m 45s - PT2H3M -> 2h 3m 0s -
   * PT4H0M45s -> 4h 0m 45s
   */
  public static String formatHMS(Duration duration) {
    StringBuilder result = new StringBuilder();
    long hours = duration.toHours();
    if (hours > 0) {
      result.append(hours).append("h ");
    }
    // Minutes within the hour. For example, 3725s gives 1h 2m 5s, and hours are not folded into
    // days, so 26h stays 26h.
    final long minutes = duration.toMinutes() % MINUTES_PER_HOUR;
    // Once hours are shown, minutes are shown even when zero, as in 2h 0m 0s.
    if (minutes > 0 || hours > 0) {
      result.append(minutes).append("m ");
    }
    // Seconds within the minute are always printed, so a zero duration gives 0s.
    final long seconds = duration.getSeconds() % SECONDS_PER_MINUTE;
    result.append(seconds).append("s");
    return result.toString();
  }
}
