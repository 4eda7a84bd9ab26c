package com.zalviren.tir.step.array;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.nodes.arrays.ArrayElementAssignment;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ClassTypeTerm;

import java.util.Arrays;
import java.util.List;

/** A store into an array: {@code array[index] = value}. */
public class ArrayStoreStep extends Step implements ArrayElementAssignment {

  private Step array;
  private Step index;
  private Step value;

  public ArrayStoreStep(final Step array, final Step index, final Step value) {
    super(ClassTypeTerm.of(void.class).build());
    this.array = array;
    this.index = index;
    this.value = value;
  }

  @Override
  public List<Step> getOperands() {
    return Arrays.asList(array, index, value);
  }

  @Override
  public boolean isMutating() {
    return true;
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

  public Step value() {
    return value;
  }

  public Step getAssignedValue() {
    return value;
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
    if (value == from) {
      value = to;
    }
  }

  @Override
  public StepType kind() {
    return StepType.arrayStore;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitArrayStore(this);
  }
}
