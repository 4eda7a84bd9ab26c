package com.zalviren.tir.ast.statement;

import com.zalviren.tir.expr.nodes.Expression;

/** A statement of a test body, as the fuzz engine weighs it for mutation. Every step is one. */
public interface TirStatement extends Expression {

  /** Whether the value is a mock, or the step stubs a mock. */
  boolean isMocked();

  /** Same as {@link #isMocked()}. */
  default boolean isMock() {
    return isMocked();
  }
}
