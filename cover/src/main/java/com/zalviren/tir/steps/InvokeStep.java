package com.zalviren.tir.steps;

import com.zalviren.tir.step.InstanceInvocationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.values.LValue;
import com.zalviren.tir.type.Invocation;

import java.util.List;
import java.util.stream.Collectors;

/** A call of a method on an object of the test, such as a setter that injects a bean. */
public class InvokeStep extends InstanceInvocationStep {

  public InvokeStep(final Invocation invocation, final LValue receiver, final List<LValue> arguments) {
    super(invocation.getMethod(), (Step) receiver,
        arguments.stream().map(Step.class::cast).collect(Collectors.toList()));
  }
}
