package com.zalviren.tir.step.base;

import com.zalviren.tir.steps.base.ExpectationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ClassTypeTerm;

import java.util.Arrays;
import java.util.List;
import javax.annotation.Nullable;

/** An assertion comparing an actual value with an expected value. */
public abstract class ComparisonAssertionStep extends ExpectationStep {

  private Step expected;

  protected ComparisonAssertionStep(final Step expected, final Step actual, final @Nullable String message, final @Nullable Boolean negated) {
    super(ClassTypeTerm.of(void.class).build(), actual, message, Boolean.TRUE.equals(negated));
    this.expected = expected;
  }

  @Override
  public Step expected() {
    return expected;
  }

  @Override
  public List<Step> getOperands() {
    return Arrays.asList(expected, actual());
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (expected == from) {
      expected = to;
    }
  }
}
