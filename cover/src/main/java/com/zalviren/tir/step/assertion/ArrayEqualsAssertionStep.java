package com.zalviren.tir.step.assertion;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.base.ComparisonAssertionStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;

import javax.annotation.Nullable;

/** Asserts that the actual array has the expected elements. */
public class ArrayEqualsAssertionStep extends ComparisonAssertionStep {

  public ArrayEqualsAssertionStep(final Step expected, final Step actual, final @Nullable String message, final @Nullable Boolean negated) {
    super(expected, actual, message, negated);
  }

  @Override
  public StepType kind() {
    return StepType.assertArrayEquals;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitAssertArrayEquals(this);
  }
}
