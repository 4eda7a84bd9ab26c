package com.zalviren.tir.expr;

import com.zalviren.tir.expr.nodes.Expression;

/** A value a writer has written. Every step is one. */
public interface Value extends Expression {

  /** Drops the value as a statement of its own: it is written where it is used. */
  void discard();
}
