package com.zalviren.tir.steps.reflection;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** A mock made through reflection, for types the test cannot name. */
public class ReflectiveMock extends Step {

  public ReflectiveMock(final TypeInfo type) {
    super(type);
  }

  @Override
  public StepType kind() {
    return StepType.reflectiveMock;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
