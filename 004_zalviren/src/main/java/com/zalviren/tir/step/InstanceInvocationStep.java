package com.zalviren.tir.step;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.InstanceInvocation;
import com.zalviren.tir.steps.InstanceMethodStep;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.MethodCallStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.TypeNames;

import java.util.List;

/** A call of an instance method on a receiver step. */
public class InstanceInvocationStep extends InvocationStep implements InstanceMethodStep, InstanceInvocation,
    MethodCallStep {

  private Step receiver;

  public InstanceInvocationStep(final ExecutableTerm method, final Step receiver, final List<Step> arguments) {
    super(method, arguments);
    this.receiver = receiver;
  }

  /** A call of a method that returns nothing changes its receiver. */
  @Override
  public boolean isMutating() {
    return getType().equals(TypeNames.VOID);
  }

  public Step receiver() {
    return receiver;
  }

  public Step getReceiver() {
    return receiver;
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (receiver == from) {
      receiver = to;
    }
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
