package com.zalviren.tir.steps.reflection;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.step.reflection.ReflectiveFieldWriteStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** A reflective field write, as loaded from a test file. */
public class ReflectiveFieldPut extends ReflectiveFieldWriteStep {

  public ReflectiveFieldPut(final TypeInfo declaringType, final Step instance, final String fieldName, final Step value) {
    super(declaringType, instance, fieldName, value);
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
