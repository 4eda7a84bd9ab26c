package com.zalviren.tir.code.expressions;

import com.zalviren.tir.expr.nodes.Expression;

/** An expression of a known type. */
public interface TypedExpression extends Expression {

  /** The type of the value. */
  default com.zalviren.tir.term.executable.Term typeReference() {
    return type();
  }
}
