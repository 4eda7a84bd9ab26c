package com.zalviren.tir.steps.array;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** A new array, as loaded from a test file. */
public class ArrayConstructor extends NewArrayStep {

  public ArrayConstructor(final TypeInfo arrayType, final Step length) {
    super(arrayType, length);
  }

  public Step getLength() {
    return length();
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
