package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** Steps to add to a test, with the value they compute. */
public class CodeFragment extends ModelFragment {

  public CodeFragment(final List<?> statements, final Expression result) {
    super(statements, result);
  }
}
