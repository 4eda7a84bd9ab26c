package com.zalviren.tir.step;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.FactoryInvocation;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.steps.StaticCallStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.List;

/** A call of a static method. */
public class StaticInvocationStep extends MethodCall implements StaticCallStep, FactoryInvocation {

  public StaticInvocationStep(final ExecutableTerm method, final List<Step> arguments) {
    super(method, null, arguments);
  }

  /** Whether the call is {@code Class.forName} of a constant name, which is written as a class literal. */
  public final boolean isClassLiteral() {
    return method().getExecutable().getDeclaringClass().equals(Class.class)
        && method().getName().equals("forName")
        && arguments().size() == 1
        && arguments().get(0) instanceof ImmediateStep
        && ((ImmediateStep) arguments().get(0)).value() instanceof String;
  }

  @Override
  public StepType kind() {
    return StepType.staticMethod;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitStaticInvocation(this);
  }
}
