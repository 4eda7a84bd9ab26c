package com.zalviren.tir.steps;

import com.zalviren.tir.code.InstanceNode;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.creation.InstanceCreationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.List;

/** A call of a constructor: {@code new T(args)}. */
public class ConstructorStep extends InvocationStep implements InstanceCreationStep, ConstructorInvocation, InstanceNode {

  public ConstructorStep(final ExecutableTerm method, final List<Step> arguments) {
    super(method, arguments);
  }

  @Override
  public StepType kind() {
    return StepType.constructor;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitConstructor(this);
  }
}
