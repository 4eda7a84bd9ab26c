package com.zalviren.tir.step.mock;

import com.zalviren.tir.code.InstanceNode;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** A mock of a type: {@code mock(Type.class)}. */
public class CreateMockStep extends Step implements InstanceNode {

  public CreateMockStep(final TypeInfo type) {
    super(type);
  }

  @Override
  public StepType kind() {
    return StepType.mockInstance;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitMock(this);
  }

  /** The value is a mock, or the step stubs one. */
  @Override
  public boolean isMocked() {
    return true;
  }
}
