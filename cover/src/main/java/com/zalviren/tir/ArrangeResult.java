package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** The steps that arrange the object a test acts on, with that object. */
public class ArrangeResult extends ModelFragment {

  public ArrangeResult(final List<?> statements, final Expression result) {
    super(statements, result);
  }
}
