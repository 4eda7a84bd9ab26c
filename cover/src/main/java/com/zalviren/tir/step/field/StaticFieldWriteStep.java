package com.zalviren.tir.step.field;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;

import java.util.Arrays;
import java.util.List;

/** A write of a static field: {@code Owner.field = value}. */
public class StaticFieldWriteStep extends Step implements com.zalviren.tir.model.code.ops.MemberElement {

  private final Term ownerType;
  private final String fieldName;
  private Step value;

  public StaticFieldWriteStep(final TypeInfo ownerType, final String fieldName, final Step value) {
    super(ClassTypeTerm.of(void.class).build());
    this.ownerType = (Term) ownerType;
    this.fieldName = fieldName;
    this.value = value;
  }

  @Override
  public Term getOwnerType() {
    return ownerType;
  }

  @Override
  public boolean isMutating() {
    return true;
  }
  @Override
  public List<Step> getOperands() {
    return Arrays.asList(value);
  }

  public Term ownerType() {
    return ownerType;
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
    if (value == from) {
      value = to;
    }
  }

  @Override
  public StepType kind() {
    return StepType.staticFieldPut;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitStaticFieldWrite(this);
  }

  @Override
  public Class<?> getDeclaringClass() {
    return getOwnerType().getJavaClass();
  }
}
