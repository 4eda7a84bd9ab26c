package com.zalviren.tir.terms.model;

import com.zalviren.tir.expr.nodes.Expression;

/** A term of a test, as the mock checks see it. Every step is one. */
public interface TirTerm extends Expression {

  /** Whether the value is a mock, or the step stubs a mock. */
  boolean isMocked();

  /** Same as {@link #isMocked()}. */
  default boolean isMock() {
    return isMocked();
  }
}
