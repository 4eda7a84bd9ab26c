package com.zalviren.tir.step;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.DelegatingStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.base.WrapperStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import java.util.Arrays;
import java.util.List;

/** A cast of the value of a step to a type. */
public class CastStep extends Step implements WrapperStep, DelegatingStep {

  private Step operand;

  public CastStep(final TypeInfo type, final Step operand) {
    super(type);
    this.operand = operand;
  }

  @Override
  public List<Step> getOperands() {
    return Arrays.asList(operand);
  }

  public Step operand() {
    return operand;
  }

  public Step getWrapped() {
    return operand;
  }

  public Step getDelegate() {
    return operand;
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (operand == from) {
      operand = to;
    }
  }

  @Override
  public StepType kind() {
    return StepType.cast;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitCast(this);
  }
}
