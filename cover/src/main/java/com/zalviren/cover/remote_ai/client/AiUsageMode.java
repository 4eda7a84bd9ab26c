package com.zalviren.cover.remote_ai.client;

import javax.annotation.Nullable;

/**
 * An enum to represent the way in which AI might be used.
 */
public enum AiUsageMode {
  FULL_TESTS_ONLY,
  NONE,
  PROVIDER;

  /**
   * Matching ignores case. Null or an unknown name yields NONE rather than an error.
   */
  public static AiUsageMode parse(@Nullable String value) {
    if (value == null) {
      return NONE;
    }
    for (AiUsageMode state : values()) {
      if (state.name().equalsIgnoreCase(value)) {
        return state;
      }
    }
    return NONE;
  }
}
