package com.zalviren.tir.steps.field;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.field.FieldWriteStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** A write of an instance field, as loaded from a test file. */
public class FieldPut extends FieldWriteStep {

  public FieldPut(final TypeInfo owner, final Step instance, final String fieldName, final Step value) {
    super(owner, instance, fieldName, value);
  }

  public Step getInstance() {
    return instance();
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
