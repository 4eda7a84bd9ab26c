package com.zalviren.tir.step.assertion;

import com.zalviren.tir.expr.assertions.ConditionAssertion;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.base.ExpectationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import java.util.Arrays;
import java.util.List;
import javax.annotation.Nullable;

/** Asserts that the value of the operand is an instance of the type. */
public class InstanceOfAssertionStep extends ExpectationStep implements ConditionAssertion {

  public InstanceOfAssertionStep(final TypeInfo type, final Step operand, final @Nullable String message, final @Nullable Boolean negated) {
    super(type, operand, message, Boolean.TRUE.equals(negated));
  }

  @Override
  public List<Step> getOperands() {
    return Arrays.asList(actual());
  }

  public Step operand() {
    return actual();
  }

  @Override
  public StepType kind() {
    return StepType.assertInstanceOf;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitAssertInstanceOf(this);
  }

  /** Same as {@link #operand()}. */
  @Override
  public Step getCondition() {
    return operand();
  }
}
