package com.zalviren.tir.steps;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.ImmediateStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import javax.annotation.Nullable;

/** A constant value, as loaded from a test file. */
public class Literal extends ImmediateStep {

  public Literal(final TypeInfo type, final @Nullable Object value) {
    super(type, value);
  }

  public Object getValue() {
    return value();
  }

  public Object getContent() {
    return value();
  }

  public Object getConstant() {
    return rawValue();
  }

  public boolean isArray() {
    return type().isArray();
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
