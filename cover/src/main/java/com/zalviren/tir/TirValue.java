package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** A value for a test, with the steps that compute it. */
public class TirValue extends ModelFragment {

  public TirValue(final List<?> statements, final Expression result) {
    super(statements, result);
  }

  /** The value, as the translators hand it on. */
  @Override
  public TirExpression expression() {
    return (TirExpression) result();
  }
}
