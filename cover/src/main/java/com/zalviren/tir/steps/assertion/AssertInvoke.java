package com.zalviren.tir.steps.assertion;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.assertion.AssertionInvocationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.MethodRef;

import java.util.List;

/** A checking call, as loaded from a test file. */
public class AssertInvoke extends AssertionInvocationStep {

  public AssertInvoke(final MethodRef method, final List<Step> arguments, final Step receiver) {
    super((ExecutableTerm) method, receiver, arguments);
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
