package com.zalviren.tir.code.mocks;

import com.zalviren.tir.step.mock.CreateMockStep;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.core.TypeModel;

/** A mock of the type, as the object providers offer it. */
public class MockExpression extends CreateMockStep {

  public MockExpression(final TypeModel type) {
    super((TypeInfo) type);
  }
}
