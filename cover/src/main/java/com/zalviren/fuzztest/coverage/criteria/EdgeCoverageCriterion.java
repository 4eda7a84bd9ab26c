/*
 * Accumulates the edges reported in each run's edgeCoverage. A run is novel when it carries at
 * least one edge not yet accumulated, and record merges that run's edges in.
 */
package com.zalviren.fuzztest.coverage.criteria;

import com.zalviren.cover.agent.coverage.EdgeCoverage;
import com.zalviren.fuzztest.engine.RunResult;

public final class EdgeCoverageCriterion implements Coverage {

  private final EdgeCoverage edges = new EdgeCoverage();

  @Override
  public final boolean isNovel(final RunResult result) {
    return !edges.containsAll(result.edgeCoverage);
  }

  @Override
  public final boolean isEmpty() {
    return edges.isEmpty();
  }

  @Override
  public final void record(final RunResult result) {
    edges.addAll(result.edgeCoverage);
  }

  @Override
  public final String toString() {
    return edges.toString();
  }
}
