package com.zalviren.tir;

import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** A value built by a rule or a writer, with the steps that compute it. */
public class ModelFragment extends Term {

  public ModelFragment(final List<?> statements, final Expression result) {
    super(statements, result);
  }
}
