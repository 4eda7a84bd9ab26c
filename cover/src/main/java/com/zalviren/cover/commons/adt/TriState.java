package com.zalviren.cover.commons.adt;

import javax.annotation.Nullable;

/** A tri-state enum equivalent to {@code Boolean} but without a {@code null}. */
public enum TriState {
  /** The yes state, for when the {@code TriState} represents the equivalent of true. */
  YES,

  /** The no state, for when the {@code TriState} represents the equivalent of false. */
  NO,

  /**
   * The maybe state, for when the {@code TriState} represents the equivalent of null and could be
   * true or false.
   */
  MAYBE;

  /** @return the {@code TriState} value equivalent of the passed boolean. */
  public static TriState of(@Nullable Boolean value) {
    // null maps to MAYBE, so each Boolean state, including null, has its own TriState.
    if (value == null) {
      return MAYBE;
    }
    if (value) {
      return YES;
    } else {
      return NO;
    }
  }

  /**
   * @return true if the TriState represents a binding answer, false if the TriState represents an
   *     unknown answer.
   */
  public final boolean isYesOrNo() {
    // MAYBE is the only state that is not a binding answer.
    return this == YES || this == NO;
  }

  /**
   * @return the boolean equivalent of this TriState value, or if the value is unknown, the {@code
   *     random} parameter.
   */
  public final boolean toBoolean(boolean random) {
    switch (this) {
      case YES:
        return true;
      case NO:
        return false;
      default:
        // MAYBE falls through to here, so the caller decides how an unknown answer resolves.
        return random;
    }
  }
}
