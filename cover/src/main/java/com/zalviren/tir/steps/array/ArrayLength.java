package com.zalviren.tir.steps.array;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.array.ArrayLengthStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** The length of an array, as loaded from a test file. */
public class ArrayLength extends ArrayLengthStep {

  public ArrayLength(final Step array, final TypeInfo intType) {
    super(array);
  }

  public Step getArray() {
    return lengthOf();
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
