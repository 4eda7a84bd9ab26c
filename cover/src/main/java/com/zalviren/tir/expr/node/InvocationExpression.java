package com.zalviren.tir.expr.node;

import com.zalviren.tir.expr.nodes.Expression;

/** A call of an executable. */
public interface InvocationExpression extends Expression {

  /** The executable called. */
  com.zalviren.tir.term.executable.ExecutableTerm getInvocation();
}
