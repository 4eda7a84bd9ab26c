package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** A chain of steps that computes a value, such as a collection and a stream of it. */
public class ValueChain extends ModelFragment {

  public ValueChain(final List<?> statements, final Expression result) {
    super(statements, result);
  }
}
