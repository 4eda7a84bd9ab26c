package com.zalviren.postprocess.assertions;

import com.zalviren.tir.TestCase;
import com.zalviren.tir.expr.core.AssertionStatement;
import com.zalviren.tir.step.base.ComparisonAssertionStep;
import com.zalviren.tir.steps.model.Step;

import java.util.ArrayList;
import java.util.List;

/** Tidies the assertions of a finished test: an assertion that repeats an earlier one goes. */
public final class AssertionPostProcessor {

  private static final AssertionPostProcessor INSTANCE = new AssertionPostProcessor();

  private AssertionPostProcessor() {
  }

  public static AssertionPostProcessor getInstance() {
    return INSTANCE;
  }

  /** Drops the repeated assertions from the test's steps and returns the test. */
  public TestCase process(final TestCase test) {
    final List<Step> steps = test.getBody().getStatements();
    final List<String> seen = new ArrayList<>();
    final List<Step> repeated = new ArrayList<>();
    for (final Step step : steps) {
      if (step instanceof ComparisonAssertionStep) {
        final ComparisonAssertionStep assertion = (ComparisonAssertionStep) step;
        final String key = assertion.expected() + " == " + assertion.getActual();
        if (seen.contains(key)) {
          repeated.add(step);
        } else {
          seen.add(key);
        }
      }
    }
    steps.removeAll(repeated);
    return test;
  }
}
