package com.zalviren.tir.code.mocks.parts;

import com.zalviren.tir.types.model.core.TypeModel;

/** Accepts any value of a type. */
public class AnyMatcher implements ArgumentMatcher {

  public final TypeModel type;

  public AnyMatcher(final TypeModel type) {
    this.type = type;
  }

  @Override
  public <R> R accept(final ArgumentMatcherVisitor<R> visitor) {
    return visitor.convertTypeMatcher(this);
  }

  @Override
  public TypeModel type() {
    return type;
  }

  @Override
  public String toString() {
    return "any(" + type + ")";
  }
}
