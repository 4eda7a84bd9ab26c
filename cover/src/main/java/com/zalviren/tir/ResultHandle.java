package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** The result of a call written for a scenario, with the steps that compute it. */
public class ResultHandle extends ModelFragment {

  public ResultHandle(final List<?> statements, final Expression result) {
    super(statements, result);
  }

  /** The result. */
  public Expression getValue() {
    return result();
  }
}
