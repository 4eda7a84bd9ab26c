package com.zalviren.tir.nodes.expr;

import com.zalviren.tir.expr.nodes.Expression;

/** A call that returns nothing, made on a value before the act. */
public interface IntermediateVoid extends Expression {

  /** The value the method is called on. */
  com.zalviren.tir.steps.model.Step getReceiver();
}
