package com.zalviren.tir.steps.assertion;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.assertion.InstanceOfAssertionStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import javax.annotation.Nullable;

/** An instance-of assertion, as loaded from a test file. */
public class AssertInstanceOf extends InstanceOfAssertionStep {

  public AssertInstanceOf(final TypeInfo type, final Step operand, final @Nullable String message, final @Nullable Boolean negated) {
    super(type, operand, message, negated);
  }

  public Step getValue() {
    return operand();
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
