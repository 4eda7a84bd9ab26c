package com.zalviren.fuzztest.coverage.criteria;

import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.fuzztest.engine.RunResult;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tracks the distinct sets of numeric arguments passed to the MUT, up to a small threshold.
 */
public final class NumericSetCoverage implements Coverage {
  /**
   * Each element is the set of Number arguments from one run. Order and repeats are lost, so (1,
   * 2) and (2, 1, 1) both give {1, 2}. Boxed types compare by equals, so Integer 1 and Long 1
   * differ.
   */
  private final Set<Set<Number>> numberSets = new LinkedHashSet<>();

  @Override
  public final boolean isEmpty() {
    return numberSets.isEmpty();
  }

  @Override
  public final boolean isNovel(final RunResult result) {
    // Nothing is novel once four number sets are known or when there are no arguments.
    if (numberSets.size() >= 4 || result.args == null) {
      return false;
    }
    if (numberSets.contains(numericValuesOf(result))) {
      return false;
    }
    // Not recorded and have less than 4 number sets.
    return true;
  }

  @Override
  public final void record(final RunResult result) {
    if (numberSets.size() >= 4 || result.args == null) {
      // either no arguments, or the number of different registered numberSets
      // already reached the threshold
      return;
    }
    numberSets.add(numericValuesOf(result));
  }

  private static Set<Number> numericValuesOf(final RunResult result) {
    // A run with no numeric arguments yields the empty set, which is stored once like any other
    // set.
    return Collections.unmodifiableSet(result.args.stream()
        .filter(o -> o instanceof Number)
        .map(o -> (Number)o)
        .collect(StreamCollectors.toSet()));
  }
}
