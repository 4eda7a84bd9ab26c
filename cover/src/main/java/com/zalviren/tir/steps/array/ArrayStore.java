package com.zalviren.tir.steps.array;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.array.ArrayStoreStep;
import com.zalviren.tir.steps.model.Step;

/** A store into an array, as loaded from a test file. */
public class ArrayStore extends ArrayStoreStep {

  public ArrayStore(final Step array, final Step index, final Step value) {
    super(array, index, value);
  }

  public Step getArray() {
    return array();
  }

  public Step getValue() {
    return value();
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
