package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** The body of a value a rule makes: the steps, and the value they compute. */
public class Body extends ModelFragment {

  public Body(final List<?> statements, final Expression result) {
    super(statements, result);
  }
}
