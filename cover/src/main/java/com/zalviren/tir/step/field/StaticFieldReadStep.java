package com.zalviren.tir.step.field;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.expr.access.FieldAccess;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;

/** A read of a static field: {@code Owner.field}. */
public class StaticFieldReadStep extends Step implements FieldAccess, com.zalviren.tir.model.code.ops.MemberElement {

  private final Term ownerType;
  private final String fieldName;

  public StaticFieldReadStep(final TypeInfo ownerType, final String fieldName) {
    super(((ClassTypeTerm) ownerType).fieldType(fieldName));
    this.ownerType = (Term) ownerType;
    this.fieldName = fieldName;
  }

  @Override
  public Term getOwnerType() {
    return ownerType;
  }

  public Term ownerType() {
    return ownerType;
  }

  public String fieldName() {
    return fieldName;
  }

  @Override
  public String getFieldName() {
    return fieldName;
  }

  /** A static field is read without an object. */
  @Override
  public Step getTarget() {
    return null;
  }

  @Override
  public StepType kind() {
    return StepType.staticFieldGet;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitStaticFieldRead(this);
  }

  @Override
  public Class<?> getDeclaringClass() {
    return getOwnerType().getJavaClass();
  }
}
