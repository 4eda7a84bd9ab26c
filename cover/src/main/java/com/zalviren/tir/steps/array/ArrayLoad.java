package com.zalviren.tir.steps.array;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.array.ArrayLoadStep;
import com.zalviren.tir.steps.model.Step;

/** An element of an array, as loaded from a test file. */
public class ArrayLoad extends ArrayLoadStep {

  public ArrayLoad(final Step array, final Step index) {
    super(array, index);
  }

  public Step getArray() {
    return array();
  }

  public Step getIndex() {
    return index();
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
