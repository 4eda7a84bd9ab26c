package com.zalviren.tir.steps;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.StaticInvocationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.MethodRef;

import java.util.List;

/** A static method call, as loaded from a test file. */
public class StaticMethodCall extends StaticInvocationStep {

  public StaticMethodCall(final MethodRef method, final List<Step> arguments) {
    super((ExecutableTerm) method, arguments);
  }

  public boolean isClassLookup() {
    return isClassLiteral();
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
