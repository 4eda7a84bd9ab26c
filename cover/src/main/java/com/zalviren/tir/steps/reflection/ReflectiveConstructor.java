package com.zalviren.tir.steps.reflection;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.MethodRef;

import java.util.List;

/** A call of a constructor through reflection, for constructors the test cannot call directly. */
public class ReflectiveConstructor extends InvocationStep {

  public ReflectiveConstructor(final MethodRef method, final List<Step> arguments) {
    super((ExecutableTerm) method, arguments);
  }

  @Override
  public StepType kind() {
    return StepType.reflectiveConstructor;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
