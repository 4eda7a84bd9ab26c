package com.zalviren.tir.steps.mock;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;

import java.util.Arrays;
import java.util.List;

/** A spy on the value of a step: {@code spy(value)}. */
public class SpyInstance extends Step {

  private Step target;

  public SpyInstance(final Step target) {
    super(target.type());
    this.target = target;
  }

  @Override
  public List<Step> getOperands() {
    return Arrays.asList(target);
  }

  public Step getTarget() {
    return target;
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (target == from) {
      target = to;
    }
  }

  @Override
  public StepType kind() {
    return StepType.spyInstance;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }

  /** The value is a mock, or the step stubs one. */
  @Override
  public boolean isMocked() {
    return true;
  }
}
