package com.zalviren.tir.step.assertion;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.base.ComparisonAssertionStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;

import javax.annotation.Nullable;

/** Asserts that the actual value is the expected instance. */
public class SameAssertionStep extends ComparisonAssertionStep {

  public SameAssertionStep(final Step expected, final Step actual, final @Nullable String message, final @Nullable Boolean negated) {
    super(expected, actual, message, negated);
  }

  @Override
  public StepType kind() {
    return StepType.assertSame;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitAssertSame(this);
  }
}
