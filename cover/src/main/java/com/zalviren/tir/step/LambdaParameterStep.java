package com.zalviren.tir.step;

import com.zalviren.tir.term.Parameter;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.ParameterStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** A parameter of a lambda step. */
public class LambdaParameterStep extends Step implements ParameterStep, Parameter {

  public LambdaParameterStep(final TypeInfo type) {
    super(type);
  }

  @Override
  public boolean needsOrdering() {
    return false;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitLambdaParameter(this);
  }
}
