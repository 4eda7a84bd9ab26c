package com.zalviren.tir.step;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** A field of the test class, such as a mock field. */
public class DeclaredFieldStep extends Step {

  private final String fieldName;

  public DeclaredFieldStep(final TypeInfo type, final String fieldName) {
    super(type);
    this.fieldName = fieldName;
  }

  public String fieldName() {
    return fieldName;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitDeclaredField(this);
  }
}
