package com.zalviren.tir.steps.array;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An array of the element steps: {@code new T[] {elements}}. */
public class ArrayLiteralStep extends Step {

  private final List<Step> elements;

  public ArrayLiteralStep(final TypeInfo arrayType, final List<? extends Step> elements) {
    super(arrayType);
    this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
  }

  @Override
  public List<Step> getOperands() {
    return elements;
  }

  public List<Step> elements() {
    return elements;
  }

  @Override
  public StepType kind() {
    return StepType.arrayLiteral;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitArrayLiteral(this);
  }
}
