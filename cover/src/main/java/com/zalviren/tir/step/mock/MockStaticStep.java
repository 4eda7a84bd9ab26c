package com.zalviren.tir.step.mock;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.code.statements.MockedStaticValue;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** Static mocking of a class for the rest of the test: {@code mockStatic(Type.class)}. */
public class MockStaticStep extends MockedStaticValue {

  public MockStaticStep(final TypeInfo type) {
    super(type);
  }

  @Override
  public boolean isScoped() {
    return true;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitMockStatic(this);
  }

  /** The value is a mock, or the step stubs one. */
  @Override
  public boolean isMocked() {
    return true;
  }
}
