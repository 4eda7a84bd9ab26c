package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** The steps a path search found to compute a value, with the value. */
public class Solution extends ModelFragment {

  public Solution(final List<?> statements, final Expression result) {
    super(statements, result);
  }
}
