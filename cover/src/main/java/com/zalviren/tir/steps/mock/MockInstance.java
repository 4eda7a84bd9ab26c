package com.zalviren.tir.steps.mock;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.mock.CreateMockStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** A mock of a type, as loaded from a test file. */
public class MockInstance extends CreateMockStep {

  public MockInstance(final TypeInfo type) {
    super(type);
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
