package com.zalviren.tir.steps.array;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.creation.ArrayCreationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import java.util.List;
import java.util.stream.Collectors;

/** An array of the element steps: {@code new T[] {elements}}. */
public class ArrayLiteralStep extends Step implements ArrayCreationStep {

  private List<Step> elements;

  public ArrayLiteralStep(final TypeInfo arrayType, final List<?> elements) {
    super(arrayType);
    this.elements = elements.stream().map(Step.class::cast).collect(Collectors.toList());
  }

  @Override
  public List<Step> getOperands() {
    return elements;
  }

  public List<Step> elements() {
    return elements;
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    elements = elements.stream().map(step -> step == from ? to : step).collect(Collectors.toList());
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
