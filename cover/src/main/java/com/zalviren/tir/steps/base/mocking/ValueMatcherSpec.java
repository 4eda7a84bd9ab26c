package com.zalviren.tir.steps.base.mocking;

import com.zalviren.tir.code.mocks.TypedValue;
import com.zalviren.tir.code.mocks.parts.ArgumentMatcherVisitor;
import com.zalviren.tir.code.mocks.parts.ValueMatcher;
import com.zalviren.tir.types.model.core.TypeModel;

/** Accepts one value. */
public class ValueMatcherSpec extends MatcherSpec {

  /** The accepted value. */
  public final TypedValue value;

  public ValueMatcherSpec(final TypedValue value) {
    this.value = value;
  }

  @Override
  public <R> R accept(final ArgumentMatcherVisitor<R> visitor) {
    return visitor.convertMatcher(new ValueMatcher(value));
  }

  @Override
  public TypeModel type() {
    return value.type();
  }

  @Override
  public String toString() {
    return "eq(" + value + ")";
  }
}
