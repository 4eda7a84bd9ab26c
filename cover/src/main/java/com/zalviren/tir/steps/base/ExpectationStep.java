package com.zalviren.tir.steps.base;

import com.zalviren.tir.expr.assertions.ValueAssertion;
import com.zalviren.tir.step.check.AssertionStep;
import com.zalviren.tir.expr.core.AssertionStatement;
import com.zalviren.tir.model.step.AssertStep;
import com.zalviren.tir.ir.assertion.AssertRelatedStatement;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import javax.annotation.Nullable;

/** An assertion about the value of an actual step. */
public abstract class ExpectationStep extends Step implements AssertRelatedStatement, AssertStep, AssertionStatement, AssertionStep,
    ValueAssertion {

  private Step actual;
  private final String message;
  private final boolean negated;

  protected ExpectationStep(final TypeInfo type, final Step actual, final @Nullable String message, final boolean negated) {
    super(type);
    this.actual = actual;
    this.message = message == null ? "" : message;
    this.negated = negated;
  }

  @Override
  public Step getOrigin() {
    return actual;
  }

  /** The step the actual value is compared with; none for checks of the actual value alone. */
  @Nullable
  public Step expected() {
    return null;
  }

  public Step actual() {
    return actual;
  }

  public String message() {
    return message;
  }

  public boolean isNegated() {
    return negated;
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (actual == from) {
      actual = to;
    }
  }

  /** Same as {@link #actual()}. */
  @Override
  public Step getActual() {
    return actual();
  }
}
