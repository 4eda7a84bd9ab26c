package com.zalviren.tir.steps.field;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.field.FieldReadStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** A read of an instance field, as loaded from a test file. */
public class FieldGet extends FieldReadStep {

  public FieldGet(final TypeInfo owner, final TypeInfo fieldType, final Step instance, final String fieldName) {
    super(owner, fieldType, instance, fieldName);
  }

  public FieldGet(final TypeInfo owner, final Step instance, final String fieldName) {
    super(owner, instance, fieldName);
  }

  public Step getInstance() {
    return instance();
  }

  public String getFieldName() {
    return fieldName();
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
