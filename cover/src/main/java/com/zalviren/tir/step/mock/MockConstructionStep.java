package com.zalviren.tir.step.mock;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.code.statements.ConstructionMockValue;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** Mocking of the instances a class constructs: {@code mockConstruction(Type.class)}. */
public class MockConstructionStep extends ConstructionMockValue {

  public MockConstructionStep(final TypeInfo type) {
    super(type);
  }

  @Override
  public boolean isScoped() {
    return true;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitMockConstruction(this);
  }

  /** The value is a mock, or the step stubs one. */
  @Override
  public boolean isMocked() {
    return true;
  }
}
