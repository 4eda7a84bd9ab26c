package com.zalviren.tir.code.statements;

import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** A step whose value is the {@code MockedConstruction} resource of mocking the constructors of a class. */
public abstract class ConstructionMockValue extends Step {

  protected ConstructionMockValue(final TypeInfo type) {
    super(type);
  }
}
