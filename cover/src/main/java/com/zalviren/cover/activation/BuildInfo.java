package com.zalviren.cover.activation;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Information relating to the build of a jar.
 */
public final class BuildInfo {

  /** The local date at which the build was created. */
  public static final LocalDate BUILD_DATE =
      LocalDateTime.ofEpochSecond(1599661978L, 0, ZoneOffset.UTC).toLocalDate();

  /**
   * Day thresholds checked against the {@link #BUILD_DATE}, one per check index.
   */
  public static final int[] THRESHOLDS = new int[] {60, 67, 74, 81, 88};
}
