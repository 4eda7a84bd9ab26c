package com.zalviren.tir.step.assertion;

import com.zalviren.tir.model.step.AssertStep;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.List;

/** A call of a method on a receiver that checks the receiver, such as an assertion library call. */
public class AssertionInvocationStep extends InvocationStep implements AssertStep {

  private Step receiver;

  public AssertionInvocationStep(final ExecutableTerm method, final Step receiver, final List<Step> arguments) {
    super(method, arguments);
    this.receiver = receiver;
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
    return StepType.assertInvoke;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitAssertionInvocation(this);
  }
}
