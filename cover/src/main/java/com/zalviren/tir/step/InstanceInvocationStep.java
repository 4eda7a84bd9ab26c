package com.zalviren.tir.step;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.InstanceInvocation;
import com.zalviren.tir.steps.InstanceMethodStep;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.steps.MethodCallStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.TypeNames;

import java.util.List;

/** A call of an instance method on a receiver step. */
public class InstanceInvocationStep extends MethodCall implements InstanceMethodStep, InstanceInvocation,
    MethodCallStep {

  public InstanceInvocationStep(final ExecutableTerm method, final Step receiver, final List<Step> arguments) {
    super(method, receiver, arguments);
  }

  /** A call of a method that returns nothing changes its receiver. */
  @Override
  public boolean isMutating() {
    return getType().equals(TypeNames.VOID);
  }

  @Override
  public StepType kind() {
    return StepType.instanceMethod;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitInstanceInvocation(this);
  }
}
