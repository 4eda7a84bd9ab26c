package com.zalviren.tir.steps.array;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.nodes.arrays.ArrayDeclaration;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.creation.ArrayCreationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import java.util.Arrays;
import java.util.List;

/** A new array of a length: {@code new T[length]}. */
public class NewArrayStep extends Step implements ArrayCreationStep, ArrayDeclaration {

  private Step length;

  public NewArrayStep(final TypeInfo arrayType, final Step length) {
    super(arrayType);
    this.length = length;
  }

  @Override
  public List<Step> getOperands() {
    return Arrays.asList(length);
  }

  public Step length() {
    return length;
  }

  public Step getSize() {
    return length;
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (length == from) {
      length = to;
    }
  }

  @Override
  public StepType kind() {
    return StepType.arrayConstructor;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitNewArray(this);
  }
}
