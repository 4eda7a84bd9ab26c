package com.zalviren.tir.expr;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.step.InstanceInvocationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.List;
import java.util.stream.Collectors;

/** A call of an instance method on a value, as the assertion generators add it. */
public class MethodCallExpression extends InstanceInvocationStep {

  public MethodCallExpression(final ExecutableInvocation method, final Expression receiver,
      final List<?> arguments) {
    super((ExecutableTerm) method, (Step) receiver,
        arguments.stream().map(Step.class::cast).collect(Collectors.toList()));
  }
}
