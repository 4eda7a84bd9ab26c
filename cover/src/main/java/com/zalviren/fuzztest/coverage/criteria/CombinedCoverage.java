/*
 * Bundles several coverage criteria into one. A run is novel if any member finds it novel, record
 * passes the run to every member in the order added, and the bundle is empty only when every
 * member is empty, which also holds when it has no members.
 */
package com.zalviren.fuzztest.coverage.criteria;

import com.zalviren.fuzztest.engine.RunResult;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class CombinedCoverage implements Coverage {
  private final List<Coverage> coverages = new ArrayList<>();

  @Override
  public final boolean isNovel(final RunResult result) {
    return coverages.stream()
        .anyMatch(coverage -> coverage.isNovel(result));
  }

  @Override
  public final boolean isEmpty() {
    return coverages.stream().allMatch(Coverage::isEmpty);
  }

  @Override
  public final void record(final RunResult result) {
    coverages.forEach(coverage -> coverage.record(result));
  }

  /**
   * A disabled criterion is never added, so it takes no part in novelty, recording or toString.
   */
  final void addCoverage(final Coverage coverage, final boolean enabled) {
    if (enabled) {
      coverages.add(coverage);
    }
  }

  @Override
  public final String toString() {
    return "CombinedCoverage{"
        + coverages.stream().map(Object::toString).collect(Collectors.joining(", "))
        + '}';
  }
}
