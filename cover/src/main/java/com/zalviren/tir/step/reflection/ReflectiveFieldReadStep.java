package com.zalviren.tir.step.reflection;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;

import java.util.Arrays;
import java.util.List;

/** A read of a field through reflection, for fields the test cannot access directly. */
public class ReflectiveFieldReadStep extends Step {

  private final Term declaringType;
  private Step instance;
  private final String fieldName;

  public ReflectiveFieldReadStep(final TypeInfo declaringType, final Step instance, final String fieldName) {
    super(((ClassTypeTerm) declaringType).fieldType(fieldName));
    this.declaringType = (Term) declaringType;
    this.instance = instance;
    this.fieldName = fieldName;
  }

  @Override
  public Term getOwnerType() {
    return declaringType;
  }
  @Override
  public List<Step> getOperands() {
    return Arrays.asList(instance);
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

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (instance == from) {
      instance = to;
    }
  }

  @Override
  public StepType kind() {
    return StepType.reflectiveFieldGet;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitReflectiveFieldRead(this);
  }
}
