package com.zalviren.tir.steps.field;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.field.StaticFieldReadStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;

/** A read of a static field, as loaded from a test file. */
public class StaticFieldGet extends StaticFieldReadStep {

  public StaticFieldGet(final TypeInfo ownerType, final String fieldName) {
    super(ownerType, fieldName);
  }

  public Term getOwner() {
    return ownerType();
  }

  public Term getDeclaringType() {
    return ownerType();
  }

  public String getFieldName() {
    return fieldName();
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
