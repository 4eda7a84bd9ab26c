package com.zalviren.tir.step.reflection;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** An instance made through reflection without calling a constructor. */
public class NewInstanceStep extends Step {

  public NewInstanceStep(final TypeInfo type) {
    super(type);
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitNewInstance(this);
  }
}
