package com.zalviren.tir.step.array;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.nodes.base.IndexedAccess;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ArrayTypeTerm;

import java.util.Arrays;
import java.util.List;

/** An element of an array: {@code array[index]}. */
public class ArrayLoadStep extends Step implements IndexedAccess {

  private Step array;
  private Step index;

  public ArrayLoadStep(final Step array, final Step index) {
    super(((ArrayTypeTerm) array.type()).getComponentType());
    this.array = array;
    this.index = index;
  }

  @Override
  public List<Step> getOperands() {
    return Arrays.asList(array, index);
  }

  public Step array() {
    return array;
  }

  public Step getTarget() {
    return array;
  }

  public Step index() {
    return index;
  }

  public Step getIndex() {
    return index;
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (array == from) {
      array = to;
    }
    if (index == from) {
      index = to;
    }
  }

  @Override
  public StepType kind() {
    return StepType.arrayLoad;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitArrayLoad(this);
  }
}
