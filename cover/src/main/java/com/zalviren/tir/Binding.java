package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** A value to put into a test, with the steps that compute it and places still to fill. */
public class Binding extends ModelFragment {

  public Binding(final List<?> statements, final Expression result) {
    super(statements, result);
  }
}
