package com.zalviren.tir.steps.create;

import com.zalviren.tir.step.mock.CreateMockStep;
import com.zalviren.tir.types.TypeInfo;

/** The value a dependency injection puts in place of a bean: a new mock of the bean's type. */
public class CreateStep extends CreateMockStep {

  public CreateStep(final TypeInfo type) {
    super(type);
  }
}
