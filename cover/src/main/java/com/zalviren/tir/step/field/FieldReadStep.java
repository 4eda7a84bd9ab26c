package com.zalviren.tir.step.field;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.expr.access.FieldAccess;
import com.zalviren.tir.steps.AccessStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.core.FieldStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;

import java.util.Arrays;
import java.util.List;

/** A read of an instance field: {@code instance.field}. */
public class FieldReadStep extends Step implements FieldStep, AccessStep, FieldAccess, com.zalviren.tir.model.code.ops.MemberElement {

  private final Term owner;
  private Step instance;
  private final String fieldName;

  public FieldReadStep(final TypeInfo owner, final TypeInfo fieldType, final Step instance, final String fieldName) {
    super(fieldType);
    this.owner = (Term) owner;
    this.instance = instance;
    this.fieldName = fieldName;
  }

  /** Reading a field has no effect, so the read can be written where it is used. */
  @Override
  public boolean isPinned() {
    return false;
  }

  /** The read of a field whose type comes from its declaration in the owner type. */
  public FieldReadStep(final TypeInfo owner, final Step instance, final String fieldName) {
    this(owner, ((ClassTypeTerm) ((Term) owner)).fieldType(fieldName), instance, fieldName);
  }

  @Override
  public Term getOwnerType() {
    return owner;
  }
  @Override
  public List<Step> getOperands() {
    return Arrays.asList(instance);
  }

  public Step instance() {
    return instance;
  }

  public Step getOwner() {
    return instance;
  }

  public Step getTarget() {
    return instance;
  }

  public String fieldName() {
    return fieldName;
  }

  @Override
  public String getFieldName() {
    return fieldName;
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (instance == from) {
      instance = to;
    }
  }

  @Override
  public StepType kind() {
    return StepType.fieldGet;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitFieldRead(this);
  }

  @Override
  public Class<?> getDeclaringClass() {
    return getOwnerType().getJavaClass();
  }
}
