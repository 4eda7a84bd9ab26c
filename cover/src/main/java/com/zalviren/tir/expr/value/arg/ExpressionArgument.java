package com.zalviren.tir.expr.value.arg;

import com.zalviren.tir.expr.nodes.Expression;

/** An argument of a call to write, by the expression of its value. */
public class ExpressionArgument {

  private final Expression expression;

  public ExpressionArgument(final Expression expression) {
    this.expression = expression;
  }

  public Expression getExpression() {
    return expression;
  }
}
