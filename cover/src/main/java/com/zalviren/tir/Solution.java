package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** The steps a path search found to compute a value, with the value. */
public class Solution extends ModelFragment {

  public Solution(final List<?> statements, final Expression result) {
    super(statements, result);
  }

  /** The steps, as any of the interfaces every step implements. */
  @SuppressWarnings("unchecked")
  public <S> List<S> getExpressions() {
    return (List<S>) statements();
  }

  public java.util.stream.Stream<Expression> expressionStream() {
    return statements().stream().map(Expression.class::cast);
  }

  /** The value the steps compute. */
  @Override
  public com.zalviren.tir.expr.value.ValueExpression getResult() {
    return (com.zalviren.tir.expr.value.ValueExpression) result();
  }
}
