package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** A value proposed for a test, with the steps that compute it. */
public class TestVariable extends ModelFragment {

  public TestVariable(final List<?> statements, final Expression value) {
    super(statements, value);
  }

  /** The value. */
  public Expression getValue() {
    return result();
  }
}
