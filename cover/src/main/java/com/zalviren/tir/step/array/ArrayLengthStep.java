package com.zalviren.tir.step.array;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ClassTypeTerm;

import java.util.Arrays;
import java.util.List;

/** The length of an array. */
public class ArrayLengthStep extends Step {

  private Step array;

  public ArrayLengthStep(final Step array) {
    super(ClassTypeTerm.of(int.class).build());
    this.array = array;
  }

  @Override
  public List<Step> getOperands() {
    return Arrays.asList(array);
  }

  public Step lengthOf() {
    return array;
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (array == from) {
      array = to;
    }
  }

  @Override
  public StepType kind() {
    return StepType.arrayGetLength;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitArrayLength(this);
  }
}
