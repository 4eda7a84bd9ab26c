package com.zalviren.fuzztest.generator;

import com.zalviren.tir.TestCase;

import java.util.List;

/**
 * Source of tests for a call site.
 */
public interface TestSource {

  /**
   * Generates tests for the given goal. Concrete implementations should return at most the
   * number of test cases requested in {@code n}, but it is valid to return
   * less if it cannot produce more values.
   *
   * @param goal Current goal for which new tests are needed
   * @param n The maximum number of tests to generate
   * @return The list of tests for the goal, empty for no tests.
   */
  List<TestCase> generate(CallSite goal, int n);
}
