package com.zalviren.tir.steps;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.MethodRef;

import java.util.List;

/** A constructor call, as loaded from a test file. */
public class ConstructorCall extends ConstructorStep {

  public ConstructorCall(final MethodRef method, final List<Step> arguments) {
    super((ExecutableTerm) method, arguments);
  }

  /** Same as {@link #getArguments()}. */
  public List<Step> getArgs() {
    return getArguments();
  }

  public ExecutableTerm getConstructor() {
    return method();
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
