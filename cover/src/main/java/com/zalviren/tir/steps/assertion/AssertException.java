package com.zalviren.tir.steps.assertion;

import com.zalviren.tir.step.check.AssertionStep;
import com.zalviren.tir.expr.core.AssertionStatement;
import com.zalviren.tir.model.step.AssertStep;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import java.util.Arrays;
import java.util.List;

/** Asserts that the step before throws an exception of the type, caused by the cause step. */
public class AssertException extends Step implements AssertStep, AssertionStatement, AssertionStep {

  private Step cause;

  public AssertException(final TypeInfo type, final Step cause) {
    super(type);
    this.cause = cause;
  }

  @Override
  public List<Step> getOperands() {
    return Arrays.asList(cause);
  }

  public Step getTarget() {
    return cause;
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (cause == from) {
      cause = to;
    }
  }

  @Override
  public StepType kind() {
    return StepType.assertException;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
