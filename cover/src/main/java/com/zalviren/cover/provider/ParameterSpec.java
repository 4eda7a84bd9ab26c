package com.zalviren.cover.provider;

/**
 * View of a provider context for one value among several: the index and period that spread
 * successive values over distinct candidates.
 */
public interface ParameterSpec {

  int getDistinctObjectIndex();

  int getDistinctObjectMaxPeriod();

  /** Copy of this context with the given distinct object index. */
  ParameterSpec withDepth(int depth);
}
