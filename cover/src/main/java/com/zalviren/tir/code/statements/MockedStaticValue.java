package com.zalviren.tir.code.statements;

import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

/** A step whose value is the {@code MockedStatic} resource of static mocking of a class. */
public abstract class MockedStaticValue extends Step {

  protected MockedStaticValue(final TypeInfo type) {
    super(type);
  }
}
