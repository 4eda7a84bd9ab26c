/*
 * Remembers each distinct Boolean returned by the method under test, so a run counts as novel only
 * when it returns a Boolean not yet recorded. At most two values can ever be stored, because
 * Boolean equality collapses repeats. Null and non-Boolean returns are ignored by both isNovel and
 * record.
 */
package com.zalviren.fuzztest.coverage.criteria;

import com.zalviren.fuzztest.engine.RunResult;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Simple coverage criterion that tracks what Boolean values the method under test has returned during testing.
 */
public final class BooleanReturnCoverage implements Coverage {
  /**
   * Insertion order is kept, so toString lists the values in the order they were first recorded.
   */
  private final Set<Object> seen = new LinkedHashSet<>();

  @Override
  public final boolean isNovel(final RunResult result) {
    if (!hasBooleanValue(result)) {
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
    if (hasBooleanValue(result)) {
      seen.add(result.returnValue);
    }
  }

  private static boolean hasBooleanValue(final RunResult result) {
    if (result.returnValue == null) {
      return false;
    }
    return result.returnValue instanceof Boolean;
  }

  @Override
  public final String toString() {
    return "BooleanReturnCoverage{"
        + seen.stream().map(Objects::toString).collect(Collectors.joining(", "))
        + '}';
  }
}
