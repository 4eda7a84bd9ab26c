package com.zalviren.tir.step;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.SelfReferenceStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** The instance of the test class: {@code this}. */
public class ThisStep extends Step implements SelfReferenceStep {

  public ThisStep(final TypeInfo type) {
    super(type);
  }

  @Override
  public boolean needsOrdering() {
    return false;
  }

  @Override
  public StepType kind() {
    return StepType.thisExpr;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitThis(this);
  }
}
