package com.zalviren.cover.commons.nullness;

import javax.annotation.Nullable;

/** Casts for values that the caller knows are not null. */
public final class NullnessUtil {

  private NullnessUtil() {}

  /**
   * @return the given reference, which must not be null (checked when assertions are enabled)
   */
  public static <T> T castNonNull(@Nullable T reference) {
    assert reference != null : "Misuse of castNonNull: called with a null argument";
    return reference;
  }
}
