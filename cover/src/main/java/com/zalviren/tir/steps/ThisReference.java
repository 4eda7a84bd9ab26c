package com.zalviren.tir.steps;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.ThisStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

/** The instance of the test class, as loaded from a test file. */
public class ThisReference extends ThisStep {

  public ThisReference() {
    super(TestClassForwardDeclaration.TYPE);
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
