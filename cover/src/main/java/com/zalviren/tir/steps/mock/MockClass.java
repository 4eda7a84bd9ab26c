package com.zalviren.tir.steps.mock;

import com.zalviren.tir.step.SetupStep;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** Marks a class to be mocked by the mock maker before the test runs. */
public class MockClass extends Step implements SetupStep {

  public MockClass(final TypeInfo type) {
    super(type);
  }

  @Override
  public boolean isSetupOnly() {
    return true;
  }

  @Override
  public StepType kind() {
    return StepType.mockClass;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }

  /** The value is a mock, or the step stubs one. */
  @Override
  public boolean isMocked() {
    return true;
  }
}
