package com.zalviren.tir.steps.assertion;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.assertion.ArrayEqualsAssertionStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import javax.annotation.Nullable;

/** Asserts that the actual array has the expected elements, as loaded from a test file. */
public class AssertArrayEquals extends ArrayEqualsAssertionStep {

  public AssertArrayEquals(final TypeInfo voidType, final Step expected, final Step actual, final @Nullable String message, final @Nullable Boolean negated) {
    super(expected, actual, message, negated);
  }

  public Step getExpected() {
    return expected();
  }

  public Step getActual() {
    return actual();
  }

  public String getFirstOption() {
    return message();
  }

  public boolean getSecondOption() {
    return isNegated();
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
