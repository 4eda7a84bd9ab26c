package com.zalviren.tir.code.mocks.parts;

import com.zalviren.tir.code.mocks.TypedValue;
import com.zalviren.tir.steps.base.mocking.ValueMatcherSpec;

/** Accepts one value. */
public class ValueMatcher extends ValueMatcherSpec {

  public ValueMatcher(final TypedValue value) {
    super(value);
  }

  @Override
  public <R> R accept(final ArgumentMatcherVisitor<R> visitor) {
    return visitor.convertMatcher(this);
  }
}
