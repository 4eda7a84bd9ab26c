package com.zalviren.tir.steps.field;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.field.StaticFieldWriteStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;

/** A write of a static field, as loaded from a test file. */
public class StaticFieldPut extends StaticFieldWriteStep {

  public StaticFieldPut(final TypeInfo ownerType, final String fieldName, final Step value) {
    super(ownerType, fieldName, value);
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

  public Step getValue() {
    return value();
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
