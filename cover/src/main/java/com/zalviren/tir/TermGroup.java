package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** A group of steps computing a value, as the term factories make them. */
public class TermGroup extends ModelFragment {

  public TermGroup(final List<?> statements, final Expression result) {
    super(statements, result);
  }
}
