package com.zalviren.tir.expression;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.model.member.MethodReference;

import java.util.List;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

/**
 * A call of a method: on a receiver step, or static without one. The calls the writers make are
 * its subclasses {@link com.zalviren.tir.step.InstanceInvocationStep} and {@link
 * com.zalviren.tir.step.StaticInvocationStep}.
 */
public class MethodCall extends InvocationStep {

  @Nullable private Step receiver;

  /** A call of the static method given by reference, resolved against the argument steps. */
  public MethodCall(final MethodReference method, final List<?> arguments) {
    this(method.resolve(arguments.stream().map(argument -> ((Step) argument).type())
        .collect(Collectors.toList())), null, arguments.stream().map(Step.class::cast)
        .collect(Collectors.toList()));
  }

  public MethodCall(final ExecutableTerm method, @Nullable final Step receiver,
      final List<Step> arguments) {
    super(method, arguments);
    this.receiver = receiver;
  }

  @Override
  public Step getReceiver() {
    return receiver;
  }

  @Override
  public Step receiver() {
    return receiver;
  }

  /** Has the call made on another receiver. */
  @Override
  public void setReceiver(final Expression receiver) {
    this.receiver = (Step) receiver;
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
    return receiver == null ? StepType.staticMethod : StepType.instanceMethod;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitMethodCall(this);
  }
}
