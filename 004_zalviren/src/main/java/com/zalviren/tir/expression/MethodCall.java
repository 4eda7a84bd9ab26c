package com.zalviren.tir.expression;

import com.zalviren.tir.step.StaticInvocationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.model.member.MethodReference;

import java.util.List;
import java.util.stream.Collectors;

/** A call of a static method given by reference, resolved against its argument steps. */
public class MethodCall extends StaticInvocationStep {

  public MethodCall(final MethodReference method, final List<?> arguments) {
    super(method.resolve(arguments.stream().map(argument -> ((Step) argument).type())
        .collect(Collectors.toList())), arguments.stream().map(Step.class::cast)
        .collect(Collectors.toList()));
  }
}
