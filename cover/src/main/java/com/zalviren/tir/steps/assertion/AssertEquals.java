package com.zalviren.tir.steps.assertion;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.assertion.EqualsAssertionStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import javax.annotation.Nullable;

/** Asserts that the actual value equals the expected value, as loaded from a test file. */
public class AssertEquals extends EqualsAssertionStep {

  public AssertEquals(final TypeInfo voidType, final Step expected, final Step actual, final @Nullable String message, final @Nullable Boolean negated) {
    super(expected, actual, message, negated);
  }

  /** Whether the values compared are objects rather than primitives. */
  public boolean usesObjects() {
    return !getExpected().type().isPrimitive() || !getActual().type().isPrimitive();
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
