package com.zalviren.tir.code.mocks.parts;

import com.zalviren.tir.types.model.core.TypeModel;

/** Which arguments a stubbed or verified call of a mock accepts. */
public interface ArgumentMatcher {

  <R> R accept(ArgumentMatcherVisitor<R> visitor);

  /** The type of the argument. */
  TypeModel type();
}
