package com.zalviren.tir.steps;

import com.zalviren.tir.expr.ops.CastTerm;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.CastStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** A cast, as loaded from a test file. */
public class Cast extends CastStep implements CastTerm {

  public Cast(final TypeInfo type, final Step operand) {
    super(type, operand);
  }

  /** Same as {@link #getSource()}: the step whose value is cast. */
  public Step getExpression() {
    return getSource();
  }

  public Step getSource() {
    return operand();
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
