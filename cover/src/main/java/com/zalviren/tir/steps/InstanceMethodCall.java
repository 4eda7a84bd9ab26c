package com.zalviren.tir.steps;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.InstanceInvocationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.MethodRef;

import java.util.List;

/** An instance method call, as loaded from a test file. */
public class InstanceMethodCall extends InstanceInvocationStep {

  public InstanceMethodCall(final MethodRef method, final Step receiver, final List<Step> arguments) {
    super((ExecutableTerm) method, receiver, arguments);
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
