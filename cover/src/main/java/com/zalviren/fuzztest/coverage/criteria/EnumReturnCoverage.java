package com.zalviren.fuzztest.coverage.criteria;

import com.zalviren.fuzztest.engine.RunResult;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Straightforward coverage criterion that tracks all enum values returned by the method under test.
 */
public final class EnumReturnCoverage implements Coverage {
  /**
   * Any enum constant returned counts. A constant returned several times is stored once, in
   * first-seen order.
   */
  private final Set<Object> seen = new LinkedHashSet<>();

  @Override
  public final boolean isNovel(final RunResult result) {
    if (!hasEnumValue(result)) {
      return false;
    }
    return !seen.contains(result.returnValue);
  }

  @Override
  public final boolean isEmpty() {
    return seen.isEmpty();
  }

  @Override
  public final void record(final RunResult result) {
    if (result.returnValue == null) {
      return;
    }
    if (hasEnumValue(result)) {
      seen.add(result.returnValue);
    }
  }

  /**
   * Null never counts. Any enum constant does, including one that declares its own body.
   */
  private static boolean hasEnumValue(final RunResult result) {
    if (result.returnValue == null) {
      return false;
    }
    return result.returnValue instanceof Enum;
  }
}
