package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** Steps that compute a value, as a strategy hands them on. */
public class Snippet extends ModelFragment {

  public Snippet(final List<?> statements, final Expression result) {
    super(statements, result);
  }
}
