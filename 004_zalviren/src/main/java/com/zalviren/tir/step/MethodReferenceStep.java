package com.zalviren.tir.step;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.member.MethodReference;

import javax.annotation.Nullable;

/** A method reference: {@code Type::name} or {@code receiver::name}. */
public class MethodReferenceStep extends Step {

  private final Term ownerType;
  private Step receiver;
  private final MethodReference target;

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
}
