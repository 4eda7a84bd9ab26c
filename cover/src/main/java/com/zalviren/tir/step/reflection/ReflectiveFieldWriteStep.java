package com.zalviren.tir.step.reflection;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;

import java.util.Arrays;
import java.util.List;

/** A write of a field through reflection. */
public class ReflectiveFieldWriteStep extends Step {

  private final Term declaringType;
  private Step instance;
  private final String fieldName;
  private Step value;

  public ReflectiveFieldWriteStep(final TypeInfo declaringType, final Step instance, final String fieldName, final Step value) {
    super(ClassTypeTerm.of(void.class).build());
    this.declaringType = (Term) declaringType;
    this.instance = instance;
    this.fieldName = fieldName;
    this.value = value;
  }

  @Override
  public Term getOwnerType() {
    return declaringType;
  }

  @Override
  public boolean isMutating() {
    return true;
  }
  @Override
  public List<Step> getOperands() {
    return Arrays.asList(instance, value);
  }

  public Term declaringType() {
    return declaringType;
  }

  public Step instance() {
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
    return StepType.reflectiveFieldPut;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitReflectiveFieldWrite(this);
  }
}
