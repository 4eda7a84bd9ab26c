package com.zalviren.tir.step;

import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.expr.CallExpression;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.expr.refs.ValueRef;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.member.MethodReference;

import java.util.Collections;
import java.util.List;
import javax.annotation.Nullable;

/** A method reference: {@code Type::name} or {@code receiver::name}. */
public class MethodReferenceStep extends Step implements CallExpression {

  private final Term ownerType;
  private Step receiver;
  private final MethodReference target;
  @Nullable private ValueRef receiverReference;

  public MethodReferenceStep(final TypeInfo type, final TypeInfo ownerType, final @Nullable Step receiver, final MethodReference target) {
    super(type);
    this.ownerType = (Term) ownerType;
    this.receiver = receiver;
    this.target = target;
  }

  public Term ownerType() {
    return ownerType;
  }

  public Step receiver() {
    return receiver;
  }

  /** The value the method is called on, by reference, until the step itself is set. */
  @Nullable
  public ValueRef receiverReference() {
    return receiverReference;
  }

  public void setReceiverReference(@Nullable final ValueRef reference) {
    this.receiverReference = reference;
  }

  @Override
  public void setReceiver(final Expression receiver) {
    this.receiver = (Step) receiver;
  }

  @Override
  public List<Step> getOperands() {
    return receiver == null ? Collections.emptyList() : Collections.singletonList(receiver);
  }

  public MethodReference target() {
    return target;
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (receiver == from) {
      receiver = to;
    }
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitMethodReference(this);
  }

  /** The method referred to. */
  @Override
  public ExecutableTerm getInvocation() {
    return target.resolve(java.util.Collections.emptyList());
  }
}
