package com.zalviren.tir.steps.reflection;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.reflection.ReflectiveFieldReadStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** A reflective field read, as loaded from a test file. */
public class ReflectiveFieldGet extends ReflectiveFieldReadStep {

  public ReflectiveFieldGet(final TypeInfo declaringType, final Step instance, final String fieldName) {
    super(declaringType, instance, fieldName);
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
