package com.zalviren.tir.step.field;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.core.FieldStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;

import java.util.Arrays;
import java.util.List;

/** A write of an instance field: {@code instance.field = value}. */
public class FieldWriteStep extends Step implements FieldStep, com.zalviren.tir.model.code.ops.MemberElement {

  private final Term owner;
  private Step instance;
  private final String fieldName;
  private Step value;

  public FieldWriteStep(final TypeInfo owner, final Step instance, final String fieldName, final Step value) {
    super(ClassTypeTerm.of(void.class).build());
    this.owner = (Term) owner;
    this.instance = instance;
    this.fieldName = fieldName;
    this.value = value;
  }

  @Override
  public Term getOwnerType() {
    return owner;
  }

  @Override
  public boolean isMutating() {
    return true;
  }
  @Override
  public List<Step> getOperands() {
    return Arrays.asList(instance, value);
  }

  public Step instance() {
    return instance;
  }

  public Step getOwner() {
    return instance;
  }

  public String fieldName() {
    return fieldName;
  }

  public Step value() {
    return value;
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (instance == from) {
      instance = to;
    }
    if (value == from) {
      value = to;
    }
  }

  @Override
  public StepType kind() {
    return StepType.fieldPut;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitFieldWrite(this);
  }

  @Override
  public Class<?> getDeclaringClass() {
    return getOwnerType().getJavaClass();
  }
}
