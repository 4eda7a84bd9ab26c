package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** A call the value translators built, with the steps that compute it. */
public class ExpressionTree extends ModelFragment {

  public ExpressionTree(final List<?> statements, final Expression result) {
    super(statements, result);
  }
}
